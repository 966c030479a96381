package com.rm.frond.ui

import androidx.compose.runtime.DisposableEffectResult

/** Reports the Files window closed when the effect leaves. */
internal class FilesOpenDisposable(private val actions: RunningBarActions) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        actions.filesOpen(false)
    }
}
