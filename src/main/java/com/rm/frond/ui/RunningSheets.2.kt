package com.rm.frond.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rm.frond.RunningModel

// Lists the installed applications and offers install, export and delete actions.
@Composable
private fun ApplicationsSheet(model: RunningModel, actions: RunningBarActions) {
    // Keyed on Unit, so the list loads once each time the sheet enters composition.
    LaunchedEffect(Unit) { model.loadApps() }
    // Saveable, so the uid picked for export outlives recreation while the document picker is
    // open; the result callback reads it afterwards.
    val exportUid = rememberSaveable { mutableStateOf<String?>(null) }
    val toDelete = rememberSaveable { mutableStateOf<String?>(null) }
    val installLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { model.install(it) }
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            val uid = exportUid.value
            // Cleared before the check so a cancelled picker (null uri) leaves no uid behind for
            // the next launch.
            exportUid.value = null
            if (uri != null && uid != null) {
                model.exportApp(uid, uri)
            }
        }
    Row(
        Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { installLauncher.launch(arrayOf("*/*")) }) { Text("Install") }
        TextButton(onClick = { exportLauncher.launch("applications.zip") }) { Text("Export all") }
        TextButton(onClick = { model.askName("other") }) { Text("Other databases") }
    }
    val apps = model.apps
    when {
        apps == null -> Progress()
        apps.isEmpty() -> EmptyNote("No applications")
    }
    // orEmpty() lets the loading and empty states draw no rows.
    for (info in apps.orEmpty()) {
        ListItem(
            headlineContent = { Text(info.name) },
            supportingContent = { Text(appSubtitle(info)) },
            trailingContent = {
                Row {
                    TextButton(
                        onClick = {
                            exportUid.value = info.uid
                            exportLauncher.launch("${info.uid}.prc")
                        },
                    ) { Text("Export") }
                    IconButton(onClick = { toDelete.value = info.uid }) {
                        Icon(Icons.Outlined.Delete, "Delete ${info.name}")
                    }
                    IconButton(
                        onClick = { actions.closeSheet(); model.launch(info.uid) },
                    ) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Open ${info.name}") }
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
    // The dialog stays up only while a uid is pending; every button and a dismissal clear it.
    toDelete.value?.let { uid ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteApp(uid)
                    toDelete.value = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { toDelete.value = null }) { Text("Cancel") }
            },
            title = { Text("Delete $uid?") },
            text = { Text("This cannot be undone.") },
        )
    }
    // Set by the "Other databases" button; both callbacks reset naming first so the dialog leaves
    // composition.
    if (model.naming == "other") {
        OtherDatabaseDialog(
            model = model,
            onOpen = {
                model.naming = null
                actions.closeSheet()
                model.launch(it)
            },
            onExport = {
                model.naming = null
                exportUid.value = it
                exportLauncher.launch("$it.prc")
            },
        )
    }
}
