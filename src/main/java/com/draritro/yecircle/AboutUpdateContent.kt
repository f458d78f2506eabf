/*
 * Holds about-screen title and text plus an iOS version and link.
 */
package com.draritro.yecircle

data class AboutUpdateContent(
    val title: String = "关于我们",
    val content: String = "",
    val iosLatestVersion: String = "",
    val iosUpdateUrl: String = ""
)
