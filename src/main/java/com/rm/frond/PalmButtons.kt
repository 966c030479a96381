package com.rm.frond

import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * The device's hardware buttons. A button with a key is pushed as an SDL key event; one without is pressed by
 * replaying a pen tap at its point on the guest screen.
 */
class PalmButtons(private val device: Device, private val link: ControlLink, private val dir: File) {
    /** Runs tap replays off the caller's thread. */
    private val taps = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FrondTap").apply { isDaemon = true }
    }

    /**
     * Taps run on the single "FrondTap" thread, so replays never overlap and each button's replay
     * file is written by one thread at a time.
     */
    fun press(button: PalmButton, down: Boolean) {
        // Buttons the device doesn't have are ignored.
        if (button.id !in device.buttons) return
        val key = sdlKey(button, device)
        // 0 means the button has no key, so it falls back to tapping.
        if (key != 0) {
            push(key, down)
            return
        }
        // Only the press schedules a tap, because the replay does both pen-down and pen-up.
        // Portrait only tests whether the button is tapped at all; the real orientation is fetched
        // on the tap thread.
        if (down && tapPoint(device, button, PORTRAIT) != null) {
            taps.execute {
                // Asking the guest can block for the timeout. If the query fails, the tap is
                // dropped.
                val orientation = orientation() ?: return@execute
                // The point is looked up again for the actual orientation. An orientation with no
                // point drops the tap.
                val (x, y) = tapPoint(device, button, orientation) ?: return@execute
                // Pen down at the point, lifted TAP_MS later.
                val replay = File(dir, "controller-${button.id}.replay")
                replay.writeText("0 pen-down $x $y\n${TAP_MS} pen-up\n")
                val reply = link.request("input-replay", replay.path, timeout = 5)
                if (!reply.ok) Log.w("Frond", "tap ${button.id}: ${reply.code} ${reply.message}")
            }
        }
    }

    /**
     * The guest's screen orientation, or null if asking for it failed. A device without a rotating status bar is
     * always portrait.
     */
    private fun orientation(): String? {
        // The guest is not asked, and this returns the same string as PORTRAIT.
        if (!device.rotatingStatusBar) return "portrait"
        val reply = link.request("guest-orientation", timeout = 5)
        if (reply.ok) return reply.message
        Log.w("Frond", "guest-orientation: ${reply.code} ${reply.message}")
        return null
    }

    companion object {
        const val PORTRAIT = "portrait"

        /** Rotated 180 degrees: both axes flipped. */
        const val REVERSE_LANDSCAPE = "reverse-landscape"

        private const val SDLK_ESCAPE = 27
        private const val TAP_MS = 80

        /** The SDL keycode a button sends, or 0 where it has none. */
        fun sdlKey(button: PalmButton, device: Device? = null): Int = when (button) {
            PalmButton.APP1 -> scancodeKey(58)
            PalmButton.APP2 -> scancodeKey(59)
            PalmButton.APP3 -> scancodeKey(60)
            PalmButton.APP4 -> scancodeKey(61)
            PalmButton.RIGHT -> scancodeKey(79)
            PalmButton.LEFT -> scancodeKey(80)
            PalmButton.DOWN -> scancodeKey(81)
            PalmButton.UP -> scancodeKey(82)
            PalmButton.CENTRE -> scancodeKey(119)
            PalmButton.POWER -> SDLK_ESCAPE
            PalmButton.VOICE -> scancodeKey(62)
            PalmButton.BACK -> scancodeKey(74)
            PalmButton.HOME -> device?.homeKey ?: 0
            PalmButton.MENU -> 0
            PalmButton.JOG_UP -> scancodeKey(75)
            PalmButton.JOG_DOWN -> scancodeKey(78)
            PalmButton.JOG_PRESS -> scancodeKey(77)
        }

        /** Where on the guest screen a button is tapped, or null where it isn't pressed by tapping. */
        fun tapPoint(device: Device, button: PalmButton, orientation: String): Pair<Int, Int>? {
            // A device with a home key sends it instead, so HOME is never tapped there.
            if (button == PalmButton.HOME && device.homeKey != 0) return null
            if (device.rotatingStatusBar) {
                // With a rotating status bar, only MENU is tapped, and only in the two
                // orientations below.
                if (button != PalmButton.MENU) return null
                return when (orientation) {
                    PORTRAIT -> device.menuX to device.menuY
                    // For example, a width of 320 and a menuX of 300 give x = 20.
                    REVERSE_LANDSCAPE -> (device.width - device.menuX) to (device.height - device.menuY)
                    else -> return null
                }
            }
            // A negative X means the device has no point for that button.
            if (button == PalmButton.HOME && device.homeX >= 0) return device.homeX to device.homeY
            if (button == PalmButton.MENU && device.menuX >= 0) return device.menuX to device.menuY
            return null
        }

        /** SDL's keycode for a scancode: the scancode with SDLK_SCANCODE_MASK set. */
        private fun scancodeKey(scancode: Int): Int = 0x40000000 or scancode

        /**
         * This makes push a static method of PalmButtons for the native side.
         */
        @JvmStatic
        external fun push(keycode: Int, down: Boolean)
    }
}
