/*
 * Row handler that passes the row on to the model's duplicate call.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices.Row
import com.rm.frond.CardsModel

internal class DuplicateRowAction(private val model: CardsModel) : (Row) -> Unit {
    override fun invoke(row: Row) {
        model.duplicate(row)
    }
}
