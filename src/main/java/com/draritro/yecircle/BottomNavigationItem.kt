/*
 * Holds one bottom navigation entry: its icon, title, selection flag and click handler.
 */
package com.draritro.yecircle

internal data class BottomNavigationItem(
    val icon: String,
    val title: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
