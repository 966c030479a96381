package com.rm.frond.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import com.rm.frond.PalmDatabases
import com.rm.frond.R
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets

private fun exportNameOf(state: MutableState<String?>): String? = state.value

private fun pendingDeleteOf(state: MutableState<String?>): String? = state.value

/** Result of the export file picker; a null name exports every database. */
private fun onExportPicked(model: RunningModel, exportNameState: MutableState<String?>, uri: Uri?) {
    // A null uri means the picker was cancelled, and nothing is exported.
    if (uri != null) {
        model.export(uri, exportNameOf(exportNameState))
    }
}

private fun exportAll(
    baseExport: ManagedActivityResultLauncher<String, Uri?>,
    exportNameState: MutableState<String?>,
) {
    // The picker result reads this state when it returns, so it must be set before launching. Null
    // here means every database is exported.
    setSheetName(exportNameState, null)
    // The string is the file name suggested in the picker.
    baseExport.launch("Palm databases.zip")
}

private fun dialogNameOf(state: MutableState<String>): String = state.value

@Composable
private fun infoNameText(info: PalmDatabases.Info) =
    Text(info.name, overflow = TextOverflow.Ellipsis, maxLines = 1)

@Composable
private fun infoCreatorText(info: PalmDatabases.Info) =
    Text(info.creator)

/**
 * One icon button per app action, in the order of [RunningSheets.appActions].
 * Launch closes the sheet first, export opens the file picker and delete
 * marks the database as pending deletion.
 */
@Composable
private fun appActionsRow(
    actions: RunningBarActions, model: RunningModel,
    info: PalmDatabases.Info, exportNameState: MutableState<String?>,
    baseExport: ManagedActivityResultLauncher<String, Uri?>,
    pendingDeleteState: MutableState<String?>,
) {
    Row {
        for (action in RunningSheets.appActions) when (action) {
            RunningSheets.AppAction.LAUNCH -> {
                // Keyed on actions, model and info so the click never runs a lambda holding an
                // earlier database.
                val launch = remember(actions, model, info) { { launchApp(actions, model, info) } }
                IconButton(onClick = launch) {
                    Icon(Icons.Default.PlayArrow, "Launch ${info.name}")
                }
            }
            RunningSheets.AppAction.EXPORT -> {
                val exportApp = remember(exportNameState, info, baseExport) {
                    { exportApp(info, baseExport, exportNameState) }
                }
                IconButton(
                    onClick = exportApp,
                ) {
                    Icon(painterResource(R.drawable.ic_export), "Export ${info.name}")
                }
            }
            RunningSheets.AppAction.DELETE -> {
                val deleteApp = remember(pendingDeleteState, info) {
                    { setPendingDelete(pendingDeleteState, info.name) }
                }
                IconButton(
                    onClick = deleteApp,
                ) {
                    Icon(Icons.Default.Delete, "Delete ${info.name}")
                }
            }
        }
    }
}

private fun launchApp(actions: RunningBarActions, model: RunningModel, info: PalmDatabases.Info) {
    // The sheet is closed before the launch request.
    actions.closeSheet()
    model.launch(info.name)
}

private fun exportApp(
    info: PalmDatabases.Info,
    baseExport: ManagedActivityResultLauncher<String, Uri?>,
    exportNameState: MutableState<String?>,
) {
    // Set before launching so the picker result exports this database, not the one from an earlier
    // export.
    setSheetName(exportNameState, info.name)
    baseExport.launch("${info.name}.zip")
}

private fun confirmDelete(
    model: RunningModel, name: String,
    pendingDeleteState: MutableState<String?>,
) {
    // The pending name is cleared before deleting, so the confirmation state no longer holds this
    // name once deletion starts.
    setPendingDelete(pendingDeleteState, null)
    model.delete(name)
}

private fun confirmExport(
    model: RunningModel, baseExport: ManagedActivityResultLauncher<String, Uri?>,
    exportNameState: MutableState<String?>, name: String,
) {
    // Clears the naming state, then stores the typed name, so the picker result exports only that
    // name.
    model.setNaming(null)
    setSheetName(exportNameState, name)
    baseExport.launch("$name.zip")
}

/**
 * Dialog for entering a database by name. It lists the found databases that
 * match the typed name and tells the confirm button whether the name is valid.
 */
@Composable
private fun OtherDatabaseDialog(
    model: RunningModel, onLaunch: (String) -> Unit,
    onExport: (String) -> Unit,
) {
    // rememberSaveable keeps the typed name across configuration changes.
    val nameState = rememberSaveable { mutableStateOf("") }
    // Matches and name validity are recomputed from the current text on every recomposition.
    val matches = RunningSheets.matching(model.found, dialogNameOf(nameState))
    val validName = RunningSheets.validDatabaseName(dialogNameOf(nameState))
    val dismiss = remember(model) { { model.setNaming(null) } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            otherDatabaseConfirm(onLaunch, nameState, validName, onExport)
        },
        dismissButton = { otherDatabaseDismiss(model) },
        title = { Text("Other database") },
        text = { otherDatabaseList(nameState, model, matches) },
    )
}
