/*
 * Suspending wrapper that hands a cached snapshot to refreshStartupAdCache.
 */
package com.draritro.yecircle

suspend fun AppViewModel.refreshStartupAdJob(cached: StartupAdCacheSnapshot) {
    refreshStartupAdCache(cached)
}
