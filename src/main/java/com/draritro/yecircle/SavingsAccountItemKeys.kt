package com.draritro.yecircle

// Maps a list index to the key of the item at that index.
class SavingsAccountItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must be valid for items; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
