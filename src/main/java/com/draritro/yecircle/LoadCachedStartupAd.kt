/*
 * Suspending wrapper that returns readStartupAdCache's snapshot, which may be null.
 */
package com.draritro.yecircle

suspend fun AppViewModel.loadCachedStartupAd(): StartupAdCacheSnapshot? {
    return readStartupAdCache()
}
