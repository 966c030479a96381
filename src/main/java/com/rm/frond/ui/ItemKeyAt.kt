package com.rm.frond.ui

// Carries item `i` to the caller-supplied `key` block.
class ItemKeyAt(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * i must index items; the key block sees the item, not i.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
