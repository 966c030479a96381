package com.rm.frond.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.rm.frond.Firmware

/**
 * Deletes the picked firmware file when the effect is disposed.
 */
internal class PickedFirmwareCleanup(private val context: Context) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change. The picked file is
     * removed on either path.
     */
    override fun dispose() {
        Firmware.picked(context).delete()
    }
}
