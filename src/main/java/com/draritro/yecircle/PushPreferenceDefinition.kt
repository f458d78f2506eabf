/*
 * Describes one push preference option: its key, title and detail text.
 */
package com.draritro.yecircle

data class PushPreferenceDefinition(
    val key: String,
    val title: String,
    val detail: String
)
