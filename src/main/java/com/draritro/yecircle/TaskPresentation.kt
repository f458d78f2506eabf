/*
 * Stateless helpers for task screens: clamped elapsed time and progress, a scoped SHA-256
 * submission key, an interruption limit and a sleep-window check.
 */
package com.draritro.yecircle

import java.security.MessageDigest

object TaskPresentation {
    /**
     * A clock earlier than the start counts as 0, and 90,500 ms with limit 60 gives 60.
     */
    fun elapsedSeconds(startMillis: Long, nowMillis: Long, limit: Int): Int =
        ((nowMillis - startMillis).coerceAtLeast(0L) / 1000L).coerceAtMost(limit.toLong()).toInt()

    fun progress(answered: Int, total: Int): Float =
        if (total <= 0) 0f else answered.coerceIn(0, total).toFloat() / total

    fun submissionKey(scope: String, data: ByteArray): String =
        scope + "-" + MessageDigest.getInstance("SHA-256")
            .digest(data)
            .joinToString("") { byte -> "%02x".format(byte) }

    fun interruptionInvalid(count: Int): Boolean = count > 3

    fun sleepWindowContains(
        localSecondOfDay: Int,
        startSecondOfDay: Int,
        endSecondOfDay: Int,
    ): Boolean {
        // Equal bounds form an empty window, and a start after the end wraps past midnight, so
        // 79200–21600 contains 82800 and 18000.
        if (startSecondOfDay == endSecondOfDay) return false
        return if (startSecondOfDay < endSecondOfDay) {
            localSecondOfDay in startSecondOfDay until endSecondOfDay
        } else {
            localSecondOfDay >= startSecondOfDay || localSecondOfDay < endSecondOfDay
        }
    }
}
