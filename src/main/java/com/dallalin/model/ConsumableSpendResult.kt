/*
 * Serializable value pairing an integer balance with a Boolean applied flag.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

@Serializable
data class ConsumableSpendResult(val balance: Int, val applied: Boolean)
