/*
 * Turns a per-row key function into one that takes an index into items.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices.Row

class ItemKeyLookup(
    private val key: (Row) -> Any?,
    private val items: List<Row>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
