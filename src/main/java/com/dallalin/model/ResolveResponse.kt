/*
 * Each field decodes as null when its JSON key is missing.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
public data class ResolveResponse(
    val paywall: ResolvedPaywall? = null,
    val variantId: String? = null,
    val experimentId: String? = null,
)
