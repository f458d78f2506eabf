/*
 * Holds a startup ad's revision, enabled flag, title and image URL.
 */
package com.draritro.yecircle

data class StartupAdCacheMetadata(
    val revision: String,
    val enabled: Boolean,
    val title: String,
    val imageUrl: String,
)
