package com.draritro.yecircle

/**
 * An error from the V4 service or from the way to it. code is the service's error_code (or an
 * app-local one); statusCode is the HTTP status, null when no answer arrived at all.
 */
class V4Exception(message: String, errorCode: String? = null, status: Int? = null) : Exception(message) {
    /**
     * Both values are taken as given from the constructor, and either may be null.
     */
    val code: String? = errorCode
    val statusCode: Int? = status
}
