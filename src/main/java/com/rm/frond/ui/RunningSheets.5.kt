package com.rm.frond.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rm.frond.R
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets
import com.rm.frond.SdCard

// The card sheet: the card's rows and actions, then the internal storage.
@Composable
private fun CardSheet(model: RunningModel, actions: RunningBarActions) {
    // Read the card when the sheet first shows.
    LaunchedEffect(Unit) { model.readCard() }

    // Dana cards have their own sheet body.
    model.danaCards?.let {
        DanaCardsRows(model)
        // Returning here also skips the Internal section and both confirm dialogs below.
        return
    }
    val ejectConfirm = remember { mutableStateOf(false) }
    // Files on an inserted card asks for an eject first.
    val filesConfirm = remember { mutableStateOf(false) }

    // Export the image: Android draws the save location itself.
    val exportImage = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) model.job("Copying", "Couldn't export the image", true) {
            // A dismissed save picker gives a null uri, so no job starts; the note is set only
            // after the export returns.
            it.exportImage(uri)
            model.note = "Card image exported"
        }
    }

    val shown = model.slotShown
    val device = model.device
    // The last two flags are true when a linked card exists, and when it exists with no
    // linkedHolder.
    val rows = RunningSheets.cardRows(device, model.state, shown.linked != null, shown.linked != null && shown.linkedHolder == null)
    // The header is drawn only if at least one card row follows.
    if (rows.isNotEmpty()) Header(device.cardLabel, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))
    for (row in rows) when (row) {
        RunningSheets.CardRow.SLOT -> {
            // Without this, the row stays visible but does not open the picker.
            val enabled = RunningSheets.slotUsable(model.state, model.busy != null, shown.pending)
            ListItem(
                headlineContent = { slotHeadline(model, shown, enabled) },
                supportingContent = if (model.state == SdCard.State.EJECTED) { { Text("Ejected") } } else null,
                leadingContent = { slotLeading(model) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = if (enabled) Modifier.clickableRow { model.openPicker() } else Modifier,
            )
        }
        RunningSheets.CardRow.LINKED -> ListItem(headlineContent = { linkedHeadline(shown) }, colors = ListItemDefaults.colors(containerColor = Color.Transparent))
        RunningSheets.CardRow.INSERT_LINKED -> SheetAction("Insert", R.drawable.ic_card_in) { model.insertLinked() }
        RunningSheets.CardRow.FILES -> SheetAction("Files…", R.drawable.ic_folder) {
            if (model.state == SdCard.State.INSERTED) filesConfirm.value = true else model.openFiles()
        }
        RunningSheets.CardRow.EJECT -> SheetAction("Eject", R.drawable.ic_card_ejected) { ejectConfirm.value = true }
        RunningSheets.CardRow.INSERT -> SheetAction("Insert", R.drawable.ic_card_in) { model.job("Inserting", "Couldn't insert the card") { it.reinsert() } }
        RunningSheets.CardRow.EXPORT_IMAGE -> SheetAction("Export image", R.drawable.ic_export) {
            // For example, label SD, number 2 and extension img give "SD-c2.img".
            exportImage.launch("${device.cardLabel}-c${device.number}.${model.selectedFormat.fileExtension}")
        }
        RunningSheets.CardRow.TRY_AGAIN -> SheetAction("Try again", icon = Icons.Default.Refresh) { model.refresh() }
        RunningSheets.CardRow.WRITE_PROTECT -> {
            // A null value leaves the row not switchable.
            val wp = model.writeProtected
            // Switchable only while the card is ejected and nothing is running.
            val switchable = wp != null && model.busy == null && model.state == SdCard.State.EJECTED
            ListItem(
                headlineContent = { Text("Write protect") },
                leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
                trailingContent = { writeProtectTrailing(wp, model, switchable) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }

    // The Internal section always shows, even when there are no card rows.
    Header("Internal", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
    SheetAction("Files…", R.drawable.ic_folder) { model.openInternal() }

    if (ejectConfirm.value || filesConfirm.value) {
        // One dialog serves both requests, and Files wins if both are set. Dismissing it clears
        // both flags, so neither request reopens it.
        val forFiles = filesConfirm.value
        CardEjectDialog(model, forFiles) { ejectConfirm.value = false; filesConfirm.value = false }
    }
}
