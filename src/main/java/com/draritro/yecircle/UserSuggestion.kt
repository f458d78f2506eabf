/*
 * Immutable record of one suggestion, pairing each raw category and status value with a display
 * label; adminReplyAt is the only field that may be null.
 */
package com.draritro.yecircle

data class UserSuggestion(
    val id: Int,
    val category: String,
    val categoryLabel: String,
    val title: String,
    val content: String,
    val status: String,
    val statusLabel: String,
    val adminReply: String,
    val adminReplyAt: String?,
    val createdAt: String,
    val updatedAt: String
)
