/*
 * Turns a list index into the key of the link option at that position.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices

class LinkCardKey(
    private val key: (CardChoices.LinkOption) -> Any,
    private val items: List<CardChoices.LinkOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
