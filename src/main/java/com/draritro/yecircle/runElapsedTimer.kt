/*
 * Suspends, adding one to `elapsed` each second until it reaches `seconds`; cancelling the
 * coroutine stops it.
 */
package com.draritro.yecircle

internal suspend fun runElapsedTimer(
    seconds: Int,
    elapsed: androidx.compose.runtime.MutableState<Int>
) {
    while (elapsed.value < seconds) {
        kotlinx.coroutines.delay(1000)
        elapsed.value = elapsed.value + 1
    }
}
