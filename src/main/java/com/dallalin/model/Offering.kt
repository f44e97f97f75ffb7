package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
data class Offering(
    val id: String,
    val identifier: String,
    val displayName: String? = null,
    val isCurrent: Boolean = false,
    val packages: List<Package> = emptyList()
) {
    // Returns the first package with the given identifier, or null
    fun get(identifier: String): Package? {
        return packages.find { it.identifier == identifier }
    }
    
    // Lookups for the standard package identifiers
    fun getMonthly(): Package? = get("\$monthly")
    /**
     * The backslash stops Kotlin reading a string template, so these look up identifiers that
     * literally start with "$".
     */
    fun getAnnual(): Package? = get("\$annual")
    fun getLifetime(): Package? = get("\$lifetime")
}
