package com.rm.frond.ui

import android.content.Context
import android.net.Uri

import com.rm.frond.DeviceEmulator
import com.rm.frond.DocumentHost

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

// Runs the export, returning whatever threw, except cancellation, instead of letting it escape the coroutine.
// runExportFiles turns that into an alert rather than a crash.
internal suspend fun exportFilesOrNull(shared: File, context: Context, tree: Uri): Throwable? =
    try {
        DeviceEmulator.exportFiles(shared, DocumentHost.root(context.contentResolver, tree))
        null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (trouble: Throwable) {
        // Cancellation is rethrown above; every other Throwable is returned.
        trouble
    }
