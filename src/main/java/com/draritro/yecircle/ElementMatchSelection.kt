/*
 * Groups three integer indices, one each for the English, Chinese and symbol choices.
 */
package com.draritro.yecircle

data class ElementMatchSelection(
    val englishIndex: Int,
    val chineseIndex: Int,
    val symbolIndex: Int,
)
