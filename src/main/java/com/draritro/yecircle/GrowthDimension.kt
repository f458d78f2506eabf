/*
 * Pairs a dimension name with an integer score, with no range check.
 */
package com.draritro.yecircle

data class GrowthDimension(
    val name: String,
    val score: Int
)
