/*
 * Renders one card row by index, passing CardRow a busy flag and seven action callbacks. Rename
 * and delete only store the row in renaming or deleting. Export stores the row in exporting, then
 * launches saveImage. The other actions call CardsModel directly.
 */
package com.rm.frond.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rm.frond.CardChoices
import com.rm.frond.CardsModel
import com.rm.frond.HomeModel

// Content of one card row in the cards list; the dialog state lives in the screen.
private class CardsItemContent(
    private val items: List<CardChoices.Row>,
    private val model: CardsModel,
    private val home: HomeModel,
    private val saveImage: ManagedActivityResultLauncher<String, Uri>,
    private val renaming: MutableState<CardChoices.Row?>,
    private val exporting: MutableState<CardChoices.Row?>,
    private val deleting: MutableState<CardChoices.Row?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        CardRow(row, model.exchangeOpen(row) || home.copying, row.holderRunning,
            { renaming.value = it }, { model.duplicate(it) }, {
                exporting.value = it
                // The launch input is the card name plus an extension: a card named disk of kind
                // ms gives disk.frondms, and any other kind gives disk.img.
                saveImage.launch(it.card.name + if (it.card.kind == "ms") ".frondms" else ".img")
            }, { model.files.start(it) }, { model.startLink(it) }, { model.takeOut(it) },
            { deleting.value = it })
    }
}
