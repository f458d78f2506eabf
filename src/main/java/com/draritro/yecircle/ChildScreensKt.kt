package com.draritro.yecircle

import androidx.compose.runtime.MutableState

// Keeps the pull-to-refresh indicator on until the page reload finishes or fails.
private suspend fun refreshChildPageWhileLoading(
    app: AppViewModel,
    page: AppRoute,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    try {
        app.refreshChildPage(page)
    } finally {
        // Runs even if the reload throws or is cancelled, so the indicator never stays stuck on.
        isRefreshing.value = false
    }
}
