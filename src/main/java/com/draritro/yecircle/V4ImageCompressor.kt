package com.draritro.yecircle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Turns a picked photo into the JPEG that a photo task uploads: the longest edge scaled down to
 * maxEdge, then the quality lowered step by step until the file fits in maxBytes.
 */
object V4ImageCompressor {
    fun compress(bytes: ByteArray, maxBytes: Int, maxEdge: Int, quality: Int): CompressedImage {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("not an image")
        val longest = maxOf(decoded.width, decoded.height)
        // A maxEdge of 0 or less means no scaling.
        val scaled = if (longest > maxEdge && maxEdge > 0) {
            // The ratio keeps the aspect. For example, 4000x3000 with maxEdge 1600 gives a ratio
            // of 0.4 and a size of 1600x1200.
            val ratio = maxEdge.toFloat() / longest
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else {
            decoded
        }
        // Quality is clamped to 10..100 and then drops by 10 per try. For example, 85 tries 85,
        // 75, ..., 15 and then 5.
        var currentQuality = quality.coerceIn(10, 100)
        while (true) {
            val output = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, currentQuality, output)
            val data = output.toByteArray()
            if (data.size <= maxBytes || currentQuality <= 10) {
                // When even the lowest quality is over maxBytes, this throws
                // IllegalStateException.
                check(data.size <= maxBytes) { "image too large" }
                return CompressedImage(data, scaled.width, scaled.height, "image/jpeg")
            }
            currentQuality -= 10
        }
    }
}
