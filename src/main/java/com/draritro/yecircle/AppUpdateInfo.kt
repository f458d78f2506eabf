/*
 * Carries one release's version name and code, APK URL, SHA-256 value and notes.
 */
package com.draritro.yecircle

data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String
)
