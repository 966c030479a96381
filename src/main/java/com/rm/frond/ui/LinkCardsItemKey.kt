package com.rm.frond.ui

import com.rm.frond.CardChoices

/** Maps a row index to the key of the link option at that index. */
class LinkCardsItemKey(
    private val key: (CardChoices.LinkOption) -> Any,
    private val items: List<CardChoices.LinkOption>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
