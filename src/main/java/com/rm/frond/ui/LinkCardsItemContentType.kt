package com.rm.frond.ui

import com.rm.frond.CardChoices

/** Maps a row index to the content type of the link option at that index. */
class LinkCardsItemContentType(
    private val contentType: (CardChoices.LinkOption) -> Any?,
    private val items: List<CardChoices.LinkOption>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(itemIndex: Int): Any? = contentType.invoke(items[itemIndex])
}
