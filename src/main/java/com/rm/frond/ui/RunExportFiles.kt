package com.rm.frond.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.rm.frond.HomeModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the shared folder's files out to the chosen document tree, marking the transfer while it
// runs and showing an alert if it fails.
internal suspend fun runExportFiles(
    model: HomeModel,
    transferring: MutableState<Boolean>,
    shared: File,
    context: Context,
    tree: Uri,
) {
    transferring.value = true
    // Only the copy runs on the IO dispatcher. The flag and alert stay on the caller's context.
    val trouble = withContext(Dispatchers.IO) { exportFilesOrNull(shared, context, tree) }
    // Failures come back as a value, so this reset also follows a failed copy.
    transferring.value = false
    // A failure with no message still gets this fallback text.
    if (trouble != null) model.alert = "Folder share" to (trouble.message ?: "Couldn't copy the files.")
}
