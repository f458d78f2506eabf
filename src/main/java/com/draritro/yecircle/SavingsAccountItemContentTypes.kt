package com.draritro.yecircle

// Maps a list index to the content type of the item at that index.
class SavingsAccountItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; the type comes from the supplied contentType function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
