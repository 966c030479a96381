package com.rm.frond.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rm.frond.FrondBench

/**
 * The FrondBench rows: a headline, an optional install button and a button that saves
 * the `.prc` to a location the user picks.
 */
@Composable
fun FrondBenchRows(
    enabled: Boolean,
    onInstall: (() -> Unit)?,
) {
    // The launcher callback runs after the picker returns, and reuses this context both to write
    // the file and to show the toast.
    val context = LocalContext.current

    // Save the FrondBench `.prc` to a SAF URI the user picks.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null && !FrondBench.save(context, uri)) {
            // A null URI means the user dismissed the picker, so only a failed save shows this
            // toast; a cancel shows nothing.
            Toast.makeText(context, "Couldn't save the file.", Toast.LENGTH_LONG).show()
        }
    }

    HorizontalDivider(Modifier.padding(top = 8.dp))
    ListItem(headlineContent = { frondBenchHeadline() })
    Row(
        Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The install button is only shown when an install action is supplied.
        if (onInstall != null) {
            // The enabled flag gates only this button; the save button below ignores it.
            TextButton(onClick = onInstall, enabled = enabled) { installLabel() }
        }
        // The launch button is always enabled.
        TextButton(onClick = { saveLauncher.launch("FrondBench.prc") }) { launchLabel() }
    }
}
