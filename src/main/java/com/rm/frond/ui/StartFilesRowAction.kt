/*
 * Row handler that passes the row to start on the model's files object.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices.Row
import com.rm.frond.CardsModel

internal class StartFilesRowAction(private val model: CardsModel) : (Row) -> Unit {
    override fun invoke(row: Row) {
        model.files.start(row)
    }
}
