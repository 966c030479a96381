package com.rm.frond.ui

// Carries item `i` to the caller-supplied `contentType` block.
class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * i must index items; the block sees the item, not i.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
