/*
 * Hashes bytes with SHA-256 into 64 lowercase hex characters, two per byte.
 */
package com.draritro.yecircle

import java.security.MessageDigest

public fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
