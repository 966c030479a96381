package com.rm.frond.ui

import android.content.Context
import android.net.Uri

import com.rm.frond.DeviceEmulator

import java.io.File

// Runs the import, returning whatever threw instead of letting it escape the coroutine.
internal suspend fun importFilesOrNull(context: Context, shared: File, uris: List<Uri>): Throwable? =
    try {
        DeviceEmulator.importFiles(context.contentResolver, shared, uris)
        // Null means the whole import finished without throwing.
        null
    } catch (trouble: Throwable) {
        // Every failure, whatever its type, is handed back for the caller to report.
        trouble
    }
