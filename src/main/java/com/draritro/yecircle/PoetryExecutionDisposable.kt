/*
 * Builds a Compose dispose handler that unregisters the lifecycle observer, runs the latest stop
 * callback, cancels any recording and releases playback.
 */
package com.draritro.yecircle

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver

internal fun PoetryExecutionDisposable(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    observer: LifecycleEventObserver,
    recorder: PoetryAudioRecorder,
    playback: MediaPlayer,
    stopForLifecycle: State<() -> Unit>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopForLifecycle.value()
        recorder.cancel()
        playback.release()
    }
}
