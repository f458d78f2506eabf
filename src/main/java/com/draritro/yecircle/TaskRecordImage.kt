/*
 * Shows one task record's uploaded image inside a rounded tile, fetching its bytes through V4Api
 * and decoding them into a Bitmap. The three state values and the LaunchedEffect share the same
 * keys, so changing the path or either flag clears the old result and starts a new load. The Box
 * then picks one view by priority: the image, then a status icon with a label from ImageStatus, or
 * a spinner while loading.
 */
package com.draritro.yecircle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.ImageNotSupported
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TaskRecordImage(
    api: V4Api,
    path: String,
    hasImage: Boolean,
    imageExpired: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = true
) {
    // Keyed on the same inputs as the effect, so a new path never keeps showing the previous
    // record's bitmap or error.
    var bitmap by remember(path, hasImage, imageExpired) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(path, hasImage, imageExpired) { mutableStateOf(false) }
    var failed by remember(path, hasImage, imageExpired) { mutableStateOf(false) }

    // Restarting on key change cancels any load still running for the old inputs; no fetch happens
    // for expired, absent or blank-path images.
    LaunchedEffect(path, hasImage, imageExpired) {
        if (hasImage && !imageExpired && path.isNotBlank()) {
            loading = true
            failed = false
            // Any exception from the fetch or decode, or a null from decodeByteArray on unreadable
            // bytes, ends as a null bitmap.
            bitmap = runCatching {
                val data = api.imageData(path)
                BitmapFactory.decodeByteArray(data, 0, data.size)
            }.getOrNull()
            // Set before loading is cleared, so the view switches straight from the spinner to the
            // error or the image.
            failed = bitmap == null
            loading = false
        }
    }

    // The compact tile uses a 12 dp corner radius and the full one 14 dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(if (compact) 12.dp else 14.dp))
            .background(yeLayer),
        contentAlignment = Alignment.Center
    ) {
        // 完整展示图片，不裁切。
        val loaded = bitmap
        // A decoded bitmap takes priority over every status, and expiry is checked before
        // availability.
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = "上传图片",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (compact) 3.dp else 8.dp),
                contentScale = ContentScale.Fit
            )
        } else if (imageExpired) {
            ImageStatus(Icons.Rounded.Schedule, "图片已过期", compact)
        } else if (!hasImage || path.isBlank()) {
            ImageStatus(Icons.Rounded.ImageNotSupported, "图片不可用", compact)
        } else if (failed) {
            ImageStatus(Icons.Rounded.ErrorOutline, "图片加载失败", compact)
        } else if (loading) {
            CircularProgressIndicator(color = yeBrandDeep, strokeWidth = if (compact) 2.dp else 3.dp)
        } else {
            // Reached when a load is due but has not started or finished, with neither loading nor
            // failed set.
            ImageStatus(Icons.Rounded.ImageNotSupported, "图片不可用", compact)
        }
    }
}

/**
 * Stacks a muted icon over a small label; the icon has no content description because the label
 * carries the text.
 */
@Composable
private fun ImageStatus(icon: ImageVector, label: String, compact: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, modifier = Modifier.padding(bottom = if (compact) 2.dp else 6.dp), tint = yeMuted)
        Text(label, color = yeMuted, fontSize = if (compact) 9.sp else 12.sp)
    }
}
