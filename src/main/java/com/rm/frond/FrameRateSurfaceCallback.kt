/*
 * Asks for a 30 fps frame rate on each surface as soon as it is created. Size changes and
 * destruction are ignored.
 */
package com.rm.frond

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.S
import android.view.Surface
import android.view.Surface.CHANGE_FRAME_RATE_ALWAYS
import android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT
import android.view.SurfaceHolder

internal class FrameRateSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Hints the surface's frame rate where the platform supports it.
        fun request(surface: Surface) {
            // Below API level S (31), no frame-rate hint is sent.
            if (SDK_INT < S) return
            // From API 34 the three-argument form is used, and CHANGE_FRAME_RATE_ALWAYS asks for
            // the switch even when it cannot be seamless.
            if (SDK_INT >= 34) {
                surface.setFrameRate(30f, FRAME_RATE_COMPATIBILITY_DEFAULT, CHANGE_FRAME_RATE_ALWAYS)
            } else {
                surface.setFrameRate(30f, FRAME_RATE_COMPATIBILITY_DEFAULT)
            }
        }

        request(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
