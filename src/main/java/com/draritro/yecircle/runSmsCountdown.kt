/*
 * Ticks smsRemaining down by one each second and stops once it reaches zero.
 */
package com.draritro.yecircle

import kotlinx.coroutines.delay

/**
 * 短信验证码倒计时：每秒将剩余秒数减一，直到归零。
 */
suspend fun AppViewModel.runSmsCountdown() {
    if (smsRemaining.value <= 0) return
    while (true) {
        delay(1000L)
        // coerceAtLeast keeps the count from going below zero.
        smsRemaining.value = (smsRemaining.value - 1).coerceAtLeast(0)
        if (smsRemaining.value <= 0) break
    }
}
