/*
 * Stores the chosen row in the renaming state rather than renaming it here.
 */
package com.rm.frond.ui

import androidx.compose.runtime.MutableState

import com.rm.frond.CardChoices.Row

internal class RenameRowAction(private val renaming: MutableState<Row?>) : (Row) -> Unit {
    override fun invoke(row: Row) {
        renaming.value = row
    }
}
