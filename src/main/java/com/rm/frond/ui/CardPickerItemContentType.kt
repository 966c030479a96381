package com.rm.frond.ui

import com.rm.frond.CardChoices

/** Maps a row index to the content type of the card choice at that index. */
class CardPickerItemContentType(
    private val contentType: (CardChoices.Choice) -> Any?,
    private val items: List<CardChoices.Choice>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(itemIndex: Int): Any? = contentType.invoke(items[itemIndex])
}
