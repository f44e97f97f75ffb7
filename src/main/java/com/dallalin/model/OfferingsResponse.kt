/*
 * Serializable holder for at most one current Offering.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

/**
 * Defaulting current to null lets decoding succeed when the field is absent.
 */
@Serializable
data class OfferingsResponse(
    val current: Offering? = null
)
