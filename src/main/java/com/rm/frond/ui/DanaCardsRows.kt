/*
 * Renders one row per storage slot in the model's card data, showing status text and buttons that
 * hand card work to model.danaJob, plus three dialogs driven by local state. Setting selectedSlot
 * opens the card chooser, ejectSlot opens the eject confirmation and showFilesDialog opens the
 * files prompt; clearing each closes it. The two document launchers read slot state that was
 * stored before launching, so that state must be set first. Buttons are enabled only while the
 * slot's state is known and model.busy is null.
 */
package com.rm.frond.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rm.frond.CardFamily
import com.rm.frond.DanaCards
import com.rm.frond.RunningModel
import com.rm.frond.StorageSlot

@Composable
fun DanaCardsRows(model: RunningModel) {
    // Nothing at all is drawn while the model has no card data.
    val cards = model.danaCards ?: return
    var selectedSlot by remember { mutableStateOf<StorageSlot?>(null) }; var selectedFamily by remember { mutableStateOf<CardFamily?>(null) }
    var overwrite by remember { mutableStateOf(false) }; var exportSlot by remember { mutableStateOf<StorageSlot?>(null) }; var ejectSlot by remember { mutableStateOf<StorageSlot?>(null) }; var showFilesDialog by remember { mutableStateOf(false) }
    // Slot and family are read when the picker returns, not at launch. selectedSlot is cleared
    // even when the pick is cancelled, which also closes the chooser dialog that stayed open
    // during the pick.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> val slot = selectedSlot; val family = selectedFamily; if (uri != null && slot != null && family != null) model.danaJob { it.import_(slot, family, uri, overwrite) }; selectedSlot = null }
    // The Export button sets exportSlot just before launching, and it is cleared whatever the
    // outcome.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri -> val slot = exportSlot; if (uri != null && slot != null) model.danaJob { it.export(slot, uri) }; exportSlot = null }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        cards.states.forEach { state ->
            val slot = state.slot; val status = state.card; val known = state.known
            // A lone non-stick slot is simply called Card; in every other case the slot's own
            // title is used.
            ListItem(headlineContent = { Text(if (cards.states.size == 1 && !slot.stick) "Card" else slot.title) }, supportingContent = {
                Text(if (!known) "Not known" else status?.let { "${if (slot.stick) "Memory Stick" else if (it.protocol == "mmc") "MMC" else "SD"} · ${if (it.inserted) "Inserted" else "Ejected"}${if (it.failed) " · I/O error" else if (it.writeProtected) " · Write protected" else ""}" } ?: "No card")
            })
            // A job in progress or an unknown slot state disables every action in this row.
            val actionsEnabled = known && model.busy == null
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                when {
                    // The first family the device offers for this slot is preselected. If it
                    // offers none, the dialog shows no size, import or entry buttons until a
                    // family is picked.
                    status == null -> TextButton(onClick = { selectedSlot = slot; selectedFamily = cards.device.familiesOf(slot).firstOrNull() }, enabled = actionsEnabled, content = CardRowLabels.chooseCardText)
                    else -> {
                        // Eject goes through a confirmation dialog via ejectSlot, while Insert
                        // runs at once.
                        TextButton(onClick = { if (status.inserted) ejectSlot = slot else model.danaJob { it.command(slot, "insert") } }, enabled = actionsEnabled) { Text(if (status.inserted) "Eject" else "Insert") }
                        // Take-out is offered only for an ejected card.
                        if (!status.inserted) TextButton(onClick = { model.danaJob { it.command(slot, "take-out") } }, enabled = actionsEnabled && !status.failed, content = CardRowLabels.removeText)
                        // An inserted stick shows the files prompt first; an ejected one opens
                        // files directly.
                        if (slot.stick) TextButton(onClick = { if (status.inserted) showFilesDialog = true else model.openFiles() }, enabled = actionsEnabled && !status.failed, content = CardRowLabels.filesText)
                        // Suggested file name: a device labelled X gives "X stick.frondms" for a
                        // stick, or "X card A.frondsd" for a card slot labelled A.
                        TextButton(onClick = { exportSlot = slot; exportLauncher.launch("${cards.device.label} ${if (slot.stick) "stick.frondms" else "card ${slot.label}.frondsd"}") }, enabled = actionsEnabled && !status.failed, content = CardRowLabels.exportText)
                    }
                }
                // Retry runs danaJob with no action. It depends only on busy, since it appears
                // exactly when the state is unknown.
                if (!state.known) TextButton(onClick = { model.danaJob() }, enabled = model.busy == null, content = CardRowLabels.tryAgainText)
            }
            // Only sticks get this switch, and it can be flipped only while the stick is ejected
            // and has no I/O error.
            if (slot.stick && status != null) ListItem(headlineContent = CardRowLabels.writeProtectedText, trailingContent = { Switch(status.writeProtected, onCheckedChange = { model.danaJob { job -> job.protect(slot, it) } }, enabled = state.known && model.busy == null && !status.inserted && !status.failed) }, colors = ListItemDefaults.colors(containerColor = Color.Transparent))
        }
        // For the chosen family, the chooser lists a button per size to create, an import, and
        // existing entries of the same family. The checkbox value is passed to make, import_ and
        // attach as overwrite. Make and attach close the dialog at once; import closes it when the
        // picker returns.
        selectedSlot?.let { slot -> AlertDialog(onDismissRequest = { selectedSlot = null }, title = { Text(slot.title) }, text = { Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) { Row { cards.device.familiesOf(slot).forEach { family -> TextButton(onClick = { selectedFamily = family }) { Text("${family.label}${if (selectedFamily == family) " ✓" else ""}") } } }; Row { Checkbox(overwrite, { overwrite = it }); Text("Write protected") }; val family = selectedFamily; if (family != null) { family.sizes.forEach { size -> TextButton(onClick = { model.danaJob { it.make(slot, family, size, "${family.label} $size MB", overwrite) }; selectedSlot = null }) { Text("New ${family.label} $size MB") } }; TextButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text("Import ${family.label} image") }; cards.entries.filter { it.family == family.family }.forEach { entry -> TextButton(onClick = { model.danaJob { it.attach(slot, entry, overwrite) }; selectedSlot = null }) { Text(entry.name) } } } } }, confirmButton = { TextButton(onClick = { selectedSlot = null }, content = CardRowLabels.closeText) }) }
        // Confirming opens files and closes the prompt; cancelling only closes it.
        if (showFilesDialog) AlertDialog(onDismissRequest = { showFilesDialog = false }, title = CardRowLabels.openFilesTitle, text = CardRowLabels.openFilesMessage, confirmButton = { TextButton(onClick = { model.openFiles(); showFilesDialog = false }, content = CardRowLabels.openText) }, dismissButton = { TextButton(onClick = { showFilesDialog = false }, content = CardRowLabels.cancelOpenText) })
        // Stick titles stay as they are, while other titles are lowercased in the question. The
        // eject command runs only on confirmation.
        ejectSlot?.let { AlertDialog(onDismissRequest = { ejectSlot = null }, title = { Text("Eject ${if (it.stick) it.title else it.title.lowercase()}?") }, text = CardRowLabels.ejectMessage, confirmButton = { TextButton(onClick = { model.danaJob { job -> job.command(it, "eject") }; ejectSlot = null }, content = CardRowLabels.ejectText) }, dismissButton = { TextButton(onClick = { ejectSlot = null }, content = CardRowLabels.cancelEjectText) }) }
    }
}
