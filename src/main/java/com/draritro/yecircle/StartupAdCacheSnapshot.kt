package com.draritro.yecircle

data class StartupAdCacheSnapshot(
    val metadata: StartupAdCacheMetadata,
    val imageData: ByteArray,
) {
    /**
     * Hashes image bytes by content, so equal byte arrays give equal hashes.
     */
    override fun hashCode(): Int {
        var result = metadata.hashCode()
        result = 31 * result + imageData.contentHashCode()
        return result
    }
}
