/*
 * Reads an image from a content Uri into memory, capped at 32 MB.
 */
package com.draritro.yecircle

import android.app.Application
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlin.io.use

/**
 * If openInputStream returns null, error() throws IllegalStateException.
 */
public fun AppViewModel.readTaskImageBytes(uri: Uri): ByteArray =
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before each write, so exactly 32 MB passes but one byte more fails.
            require(output.size() + read <= 32 * 1024 * 1024) { "原图超过 32MB，请选择较小的图片" }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("无法读取图片，请重新选择")
