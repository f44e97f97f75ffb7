/*
 * Serializable records for a package that refers to exactly one product by id.
 */
package com.dallalin.model

import kotlinx.serialization.Serializable

/**
 * A package decoded without a position gets position 0.
 */
@Serializable
data class Package(
    val id: String,
    val identifier: String,
    val position: Int = 0,
    val product: PackageProduct
)

@Serializable
data class PackageProduct(val productId: String)
