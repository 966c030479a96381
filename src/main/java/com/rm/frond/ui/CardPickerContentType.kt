/*
 * Turns a list index into the content type of the choice at that position.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices

class CardPickerContentType(
    private val contentType: (CardChoices.Choice) -> Any?,
    private val items: List<CardChoices.Choice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
