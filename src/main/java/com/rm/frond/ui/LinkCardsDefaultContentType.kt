package com.rm.frond.ui

/** Default content type for link option rows: every row shares the same (null) type. */
object LinkCardsDefaultContentType : (Any) -> Nothing? {
    /**
     * Returning null for every item puts all rows under one content type, so any row's layout can
     * be reused for any other.
     */
    override fun invoke(item: Any): Nothing? = null
}
