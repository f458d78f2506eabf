package com.draritro.yecircle

data class StartupAdCacheSnapshot(
    val metadata: StartupAdCacheMetadata,
    val imageData: ByteArray,
) {
    /**
     * Compares and hashes image bytes by content, so equal byte arrays give equal snapshots.
     */
    override fun equals(other: Any?): Boolean =
        other is StartupAdCacheSnapshot && metadata == other.metadata && imageData.contentEquals(other.imageData)

    override fun hashCode(): Int {
        var result = metadata.hashCode()
        result = 31 * result + imageData.contentHashCode()
        return result
    }
}
