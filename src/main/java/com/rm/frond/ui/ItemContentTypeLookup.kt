/*
 * Adapts a per-row content-type function to the index-based form a lazy list uses, and throws on
 * an out-of-range index.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices.Row

class ItemContentTypeLookup(
    private val contentType: (Row) -> Any?,
    private val items: List<Row>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
