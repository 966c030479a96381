/*
 * Stores the tapped row in the deleting state rather than deleting it here.
 */
package com.rm.frond.ui

import androidx.compose.runtime.MutableState

import com.rm.frond.CardChoices.Row

internal class DeleteRowAction(private val deleting: MutableState<Row?>) : (Row) -> Unit {
    override fun invoke(row: Row) {
        deleting.value = row
    }
}
