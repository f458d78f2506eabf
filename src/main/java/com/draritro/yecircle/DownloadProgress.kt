/*
 * Sets the update state to Downloading on the main dispatcher, skipping redispatch when already on
 * it.
 */
package com.draritro.yecircle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadProgress(model: AppViewModel, info: AppUpdateInfo, progress: Int) {
    withContext(Dispatchers.Main.immediate) {
        model.appUpdateState.value = AppUpdateState.Downloading(info, progress)
    }
}
