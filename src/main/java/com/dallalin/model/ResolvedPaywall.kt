package com.dallalin.model

import kotlinx.serialization.Serializable

/**
 * No default on config, so a payload without it fails to decode.
 */
@Serializable
public data class ResolvedPaywall(val config: PaywallConfig)
