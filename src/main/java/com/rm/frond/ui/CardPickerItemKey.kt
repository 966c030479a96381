package com.rm.frond.ui

import com.rm.frond.CardChoices

/** Maps a row index to the key of the card choice at that index. */
class CardPickerItemKey(
    private val key: (CardChoices.Choice) -> Any,
    private val items: List<CardChoices.Choice>,
) : (Int) -> Any {

    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
