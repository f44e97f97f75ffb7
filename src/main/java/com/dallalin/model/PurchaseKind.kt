/*
 * Purchase kinds that serialize as the lowercase strings subscription and product.
 */
package com.dallalin.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PurchaseKind {
    @SerialName("subscription") SUBSCRIPTION,
    @SerialName("product") PRODUCT,
}
