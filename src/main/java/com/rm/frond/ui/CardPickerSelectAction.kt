/*
 * A click action that passes the bound choice's id to onSelect.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices

internal class CardPickerSelectAction(
    private val onSelect: (String?) -> Unit,
    private val choice: CardChoices.Choice,
) : () -> Unit {
    override fun invoke() = onSelect(choice.id)
}
