/*
 * Carries encoded image bytes with their pixel width and height, typed as JPEG unless set.
 */
package com.draritro.yecircle

data class CompressedImage(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val mimeType: String = "image/jpeg"
)
