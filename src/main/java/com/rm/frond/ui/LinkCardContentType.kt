/*
 * Turns a list index into the content type of the link option at that position.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices

class LinkCardContentType(
    private val contentType: (CardChoices.LinkOption) -> Any?,
    private val items: List<CardChoices.LinkOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
