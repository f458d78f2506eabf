package com.draritro.yecircle

// Content type used when the activity list gives none: always null.
object SavingsAccountNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
