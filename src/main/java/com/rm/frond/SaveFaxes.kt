package com.rm.frond

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both states are written on the caller's context; only saveFax runs on IO.
 */
suspend fun MessagingActivity.saveFaxes(
    saving: MutableState<Boolean>, error: MutableState<Boolean>, id: String, name: String, uri: Uri) {
    // we're saving, and clearing any error from a previous attempt
    saving.value = true
    error.value = false
    // we need to do this in the IO context, not the main context, so put a suspend here while that happens and wait for the saveFax result
    val saveWorked = withContext(Dispatchers.IO) {
        saveFax(id, name, uri)
    }
    // unsaving and having an error if we didn't save correctly:
    error.value = !saveWorked
    // Cleared only after error is set, so observers never see saving end while the error still
    // reflects an earlier attempt.
    saving.value = false
}
