package com.rm.frond.ui

// Default per-item block of the list: null for every item.
object NoItemKey : (Any?) -> Any? {
    /**
     * A null key leaves the lazy list keying items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
