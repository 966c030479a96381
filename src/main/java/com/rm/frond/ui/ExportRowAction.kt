/*
 * Export handler that records which row is being exported and then opens the save picker with a
 * suggested file name.
 */
package com.rm.frond.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.rm.frond.CardChoices.Row

internal class ExportRowAction(
    private val saveImage: ManagedActivityResultLauncher<String, Uri?>,
    private val exporting: MutableState<Row?>,
) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // The row is recorded before the picker launches.
        exporting.value = row
        // A card named Notes of kind "ms" gets Notes.frondms; any other kind gets Notes.img.
        saveImage.launch(row.card.name + if (row.card.kind == "ms") ".frondms" else ".img")
    }
}
