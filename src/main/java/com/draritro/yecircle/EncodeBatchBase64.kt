/*
 * Base64-encodes bytes as one unbroken line, since NO_WRAP adds no line breaks.
 */
package com.draritro.yecircle

import android.util.Base64

public fun encodeBatchBase64(data: ByteArray): String =
    Base64.encodeToString(data, Base64.NO_WRAP)
