package com.draritro.yecircle

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The Ye palette: an olive brand on warm paper. An upper- and a lower-case name of one role are
// the same colour.
val YeInk = Color(0xFF27301A)
val YeMuted = Color(0xFF6F7566)
val YeBrandDeep = Color(0xFF5E6B2E)
val YeBrandDark = Color(0xFF2F3818)
val YeLayer = Color(0xFFEEF0DF)
val YeBackground = Color(0xFFF8F7F0)
val YeBorder = Color(0xFFDFE1CF)

/**
 * The getters of YeInk and yeInk would both compile to getYeInk on the JVM and clash, so JvmName
 * renames the lower-case one. The same holds for each alias below.
 */
@get:JvmName("getYeInkAlias")
val yeInk = YeInk
@get:JvmName("getYeMutedAlias")
val yeMuted = YeMuted
@get:JvmName("getYeBrandDeepAlias")
val yeBrandDeep = YeBrandDeep
@get:JvmName("getYeLayerAlias")
val yeLayer = YeLayer
@get:JvmName("getYeBackgroundAlias")
val yeBackground = YeBackground
@get:JvmName("getYeBorderAlias")
val yeBorder = YeBorder
/**
 * These names have no upper-case twin, so no getter clashes and no JvmName is needed.
 */
val yeWeak = Color(0xFFA3A799)
val yeBrand = Color(0xFF7D8C3C)
val yeBrandSoft = Color(0xFFD8E3A6)
val yeDarkLayer = Color(0xFF3C4722)
val yeDarkMuted = Color(0xFFB9BFA5)
val yePaper = Color(0xFFFFFFFF)
val yeSand = Color(0xFFF4ECD2)
val yeGold = Color(0xFF9A6B12)
val yeDanger = Color(0xFFB3261E)
val yeRed = Color(0xFFC62828)
val yeAction = Color(0xFFC0562B)
val yeAccent = Color(0xFF3F7A5C)
val yeMint = Color(0xFFF0F7E4)
val yeBlue = Color(0xFF2F6690)

@Composable
fun YeCircleTheme(content: @Composable () -> Unit) {
    // Roles not set here keep Material's light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = YeBrandDeep,
            onPrimary = Color.White,
            background = YeBackground,
            onBackground = YeInk,
            surface = yePaper,
            onSurface = YeInk,
            outline = YeBorder,
            error = yeDanger
        ),
        content = content
    )
}
