package com.draritro.yecircle

/** One guidance line; pageKey names the page it belongs to, such as "parent.vip". */
data class GuidanceMessage(
    val id: Int,
    val content: String,
    val pageKey: String = "",
    val title: String = ""
)
