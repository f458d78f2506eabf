package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

// Fullscreen jump-rope view: a return button and the current jump count.
@Composable
private fun SmartJumpRopeFullscreen(jumpCount: Int, onBack: () -> Unit) {
    // Center alignment places the count column in the middle of the screen; the back button
    // overrides it with its own TopStart alignment so it stays in the corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(YeBrandDark),
        contentAlignment = Alignment.Center,
    ) {
        // Declared before the column, so the column draws over it if the large count text ever
        // overlaps the top corner.
        SoftButton(
            text = "返回",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(22.dp),
            onClick = onBack,
        )
        // Both texts are centered horizontally within the column, and the column itself is
        // centered by the Box.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "当前跳绳次数",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // Negative counts are shown as 0.
            Text(
                jumpCount.coerceAtLeast(0).toString(),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 168.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 178.sp,
            )
        }
    }
}
