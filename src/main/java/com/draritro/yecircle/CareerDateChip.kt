/*
 * Value holder for three strings; being a data class, instances compare by value.
 */
package com.draritro.yecircle

data class CareerDateChip(
    val weekday: String,
    val day: String,
    val date: String
)
