/*
 * ProductPrice holds a store product's ID, display title, purchase kind, amount and ISO currency
 * code, and Store is the billing side DallaLinClient uses to list these, buy one and list owned
 * purchases.
 */
package com.dallalin.billing

import android.app.Activity
import com.dallalin.model.PurchaseKind
import java.math.BigDecimal

data class ProductPrice(val productId: String, val title: String, val kind: PurchaseKind, val amount: BigDecimal, val currency: String)

/** The app's store: purchase gives a purchase token, owned maps tokens to products. */
interface Store {
    suspend fun products(ids: List<String>): List<ProductPrice>

    suspend fun purchase(activity: Activity, productId: String): String

    suspend fun owned(): Map<String, ProductPrice>
}
