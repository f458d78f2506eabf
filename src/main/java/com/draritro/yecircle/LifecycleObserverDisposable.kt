/*
 * Ends a Compose DisposableEffect by detaching a lifecycle observer and then running a stop
 * callback.
 */
package com.draritro.yecircle

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val stopForLifecycle: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Reads the State at dispose time, so the callback set most recently runs, not the one
        // present at construction.
        stopForLifecycle.value.invoke()
    }
}
