/*
 * Holds one navigation entry: icon, title and detail text, plus lambdas for active state and
 * action.
 */
package com.draritro.yecircle

internal data class PadNavItem(
    val icon: String,
    val title: String,
    val detail: String,
    val active: () -> Boolean,
    val action: () -> Unit
)
