/*
 * Serializable payload spending units of a product, with an idempotency key and an optional note.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
internal data class SpendRequest(
    val productIdentifier: String,
    val units: Int,
    val idempotencyKey: String,
    val note: String? = null,
)
