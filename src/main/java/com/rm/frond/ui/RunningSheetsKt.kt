package com.rm.frond.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rm.frond.PalmDatabases
import com.rm.frond.RunningModel

// ---- the other-database dialog ----

@Composable
private fun otherDatabaseDialogBody(state: MutableState<String>, model: RunningModel, list: List<PalmDatabases.Info>) {
    Column {
        OutlinedTextField(

            value = otherDatabaseDialogText(state),
            onValueChange = { otherDatabaseDialogSetText(state, it) },
            label = { Text(text = "database") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Progress takes priority while listing. The note appears only for an empty list with a
        // note set, so an empty list without a note shows nothing below the field.
        if (model.listing) { Progress() }
        else if (list.isEmpty() && model.foundNote != null) { EmptyNote(model.foundNote!!) }
        else if (list.isNotEmpty()) {
            // Capping the height at 240dp makes a long list scroll inside the dialog.
            LazyColumn(Modifier.padding(top = 8.dp).heightIn(max = 240.dp)) {
                // Keys are the database names, so names in the list must be unique; Compose
                // rejects duplicate keys in a lazy list.
                items(list.size, key = { list[it].name }) { i -> otherDatabaseItem(list, state, i) }
            }
        }
    }
}

@Composable
private fun otherDatabaseDialogButtons(onOpen: (String) -> Unit, state: MutableState<String>, ok: Boolean, onCreate: (String) -> Unit) {
    Row {
        // Open and Create share the same enabled flag.
        TextButton({ otherDatabaseSubmitFirst(onOpen, state) }, enabled = ok) { Text("Open") }
        TextButton({ otherDatabaseSubmitSecond(onCreate, state) }, enabled = ok) { Text("Create") }
    }
}

/**
 * The field keeps its untrimmed text; only the value handed to the callback is trimmed.
 */
private fun otherDatabaseSubmitFirst(onOpen: (String) -> Unit, state: MutableState<String>) = onOpen(otherDatabaseDialogText(state).trim())
private fun otherDatabaseSubmitSecond(onCreate: (String) -> Unit, state: MutableState<String>) = onCreate(otherDatabaseDialogText(state).trim())

@Composable
private fun otherDatabaseDialogClearButton(model: RunningModel) {
    TextButton(onClick = { model.naming = null }) { Text("Cancel") }
}
