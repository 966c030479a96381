package com.rm.frond.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rm.frond.PalmDatabases
import com.rm.frond.RunningModel
import kotlin.text.trim

/*
 * Dialog body: a name field, then either a progress indicator while databases are
 * being listed, or the list of known databases to pick a name from.
 */
@Composable
internal fun otherDatabaseDialogLambda6(typed: MutableState<String>, model: RunningModel, list: List<PalmDatabases.Info>) {
    Column {
        OutlinedTextField(
            value = typed.value, onValueChange = { typed.value = it },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text("Type a database name, or search...") })
        // While listing is in progress the list is hidden even if it already has entries; an empty
        // list shows nothing below the field.
        if (model.listing) Progress()
        else if (list.isNotEmpty()) {
            // Caps the list at 240dp; longer lists scroll inside that height.
            LazyColumn(Modifier.padding(top = 8.dp).heightIn(max = 240.dp)) {
                // Names serve as item keys, so they must be unique in the list; Compose rejects
                // duplicate keys. Tapping a row copies the name, not the title, into the field.
                items(list, key = { it.name }) { dbInfo ->
                    Row(Modifier.fillMaxWidth()
                        .clickable { typed.value = dbInfo.name }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The weight makes the text column take the spare width, so the version
                        // sits at the end of the row.
                        Column(Modifier.weight(1f)) {
                            Text(dbInfo.title, style = MaterialTheme.typography.bodyMedium)
                            Text(dbInfo.name, style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text("v${dbInfo.version}", style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/*
 * Confirm buttons: both hand the trimmed typed name to their callback.
 */
@Composable
internal fun otherDatabaseDialogLambda4(onOpen: (String) -> Unit, typed: MutableState<String>, canChoose: Boolean, onCreate: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Only the value passed on is trimmed; the field keeps what was typed, spaces included.
        TextButton(onClick = {
            onOpen(typed.value.trim()); },
                enabled = canChoose) {
            Text("Open") }
        TextButton(onClick = {
            onCreate(typed.value.trim()); },
                enabled = canChoose) {
            Text("Create") }
    }
}

@Composable
internal fun otherDatabaseDialogLambda5(model: RunningModel) {
    TextButton(onClick = {
        model.naming = null; }) { Text("Cancel") }
}
