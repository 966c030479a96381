/*
 * Renders one card row in a lazy list by working out the row's busy and running flags and building
 * the click handlers that CardRow receives. Rename and delete handlers only write to dialog state,
 * so they are remembered with no key and keep the state objects from the first composition. The
 * other handlers are rebuilt whenever the model or launcher they capture changes.
 */
package com.rm.frond.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rm.frond.CardChoices.Row
import com.rm.frond.CardsModel
import com.rm.frond.HomeModel

@Composable
internal fun LazyItemScope.CardsScreenItem(
    items: List<Row>,
    index: Int,
    model: CardsModel,
    home: HomeModel,
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    renaming: MutableState<Row?>,
    exporting: MutableState<Row?>,
    deleting: MutableState<Row?>,
) {
    // The index must lie within items, because List.get throws on any index outside it.
    val row = items[index]
    // A row counts as busy while the model reports an exchange open for that row, or while the
    // home model is copying anything at all, whichever row that is.
    val busy = model.exchangeOpen(row) || home.copying
    val running = row.holderRunning
    val renameCard = remember { RenameRowAction(renaming) }
    val duplicateCard = remember(model) { DuplicateRowAction(model) }
    // This handler is keyed only on the launcher, so the exporting state it holds is the one
    // captured when it was built.
    val exportCard = remember(saveImage) {
        ExportRowAction(saveImage, exporting) }
    val startFilesExchange =
        remember(model) { StartFilesRowAction(model) }
    val startLinkExchange =
        remember(model) { StartLinkRowAction(model) }
    val takeCardOut = remember(model) { TakeOutRowAction(model) }
    val deleteCard = remember { DeleteRowAction(deleting) }
    CardRow(row, busy, running, renameCard, duplicateCard,
        exportCard, startFilesExchange, startLinkExchange, takeCardOut, deleteCard)
}
