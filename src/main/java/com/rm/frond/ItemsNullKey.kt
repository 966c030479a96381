package com.rm.frond

// Default lambda for a lazy list's items: yields null for every item.
object ItemsNullKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to its default position-based key.
     */
    override fun invoke(value: Any?): Any? = null
}
