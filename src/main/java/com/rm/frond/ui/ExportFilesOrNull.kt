package com.rm.frond.ui

import android.content.Context
import android.net.Uri

import com.rm.frond.CardFiles
import com.rm.frond.DeviceEmulator
import com.rm.frond.DocumentHost

import java.io.File

// Runs the export, returning whatever threw instead of letting it escape the coroutine.
// runExportFiles turns that into an alert rather than a crash.
internal suspend fun exportFilesOrNull(shared: File, context: Context, tree: Uri): Throwable? =
    try {
        // If the root is not a HostFolder, the cast throws here and is returned like any export
        // failure.
        DeviceEmulator.exportFiles(shared, DocumentHost.root(context.contentResolver, tree) as CardFiles.HostFolder)
        null
    } catch (trouble: Throwable) {
        // Catching Throwable also returns cancellation instead of rethrowing it.
        trouble
    }
