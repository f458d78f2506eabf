/*
 * Holds one finished jump-rope record; recordKey joins timestamp, sequence, count and duration but
 * leaves out mode and setting.
 */
package com.draritro.yecircle

data class AndroidJumpRopeRecord(
    val unixTimestamp: Long,
    val sequence: Int,
    val mode: Int,
    val setting: Int,
    val count: Int,
    val durationSeconds: Int,
) {
    val recordKey: String
        get() = "android-$unixTimestamp-$sequence-$count-$durationSeconds"
}
