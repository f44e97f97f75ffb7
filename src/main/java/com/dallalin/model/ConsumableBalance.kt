/*
 * Serializable value pairing a product identifier string with an integer balance.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
data class ConsumableBalance(val productIdentifier: String, val balance: Int)
