/*
 * Serializable paywall model: a resolved paywall holds one config with title, presentation, style,
 * settings and a product list.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
public data class ResolvedPaywall(val config: PaywallConfig)

/** presentation is "fullscreen" or "modal". */
@Serializable
data class PaywallConfig(val title: String, val presentation: String, val style: Style, val settings: Settings, val products: List<Product>) {
    @Serializable
    data class Style(val accentColor: String? = null, val background: String? = null, val cornerRadius: Int)

    @Serializable
    data class Settings(val showCloseButton: Boolean)

    @Serializable
    data class Product(val productId: String, val role: String? = null)
}
