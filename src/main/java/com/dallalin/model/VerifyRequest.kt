/*
 * Serializable payload pairing a product ID and purchase token with its PurchaseKind.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyRequest(
    val productId: String,
    val purchaseToken: String,
    val kind: PurchaseKind,
)
