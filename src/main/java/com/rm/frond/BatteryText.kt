/*
 * Turns battery settings and host readings into the spec text sent to the device. The host
 * overloads go from the sticky battery broadcast to Intent extras to a clamped percentage, which
 * spec then formats according to the mode.
 */
package com.rm.frond

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.roundToInt

object BatteryText {
    fun spec(mode: BatteryMode, level: Int, charging: Boolean, host: HostBattery,
             chargingSupported: Boolean = true): String {
        // Charging is reported only when the device can simulate it; otherwise "battery" is sent
        // even while charging.
        fun word(charging: Boolean) = if (charging && chargingSupported) "charging" else "battery"
        return when (mode) {
            BatteryMode.MAX -> "max ${word(charging)}"
            BatteryMode.LEVEL -> "level ${level.coerceIn(0, 100)} ${word(charging)}"
            // Follows the host's own charging state.
            BatteryMode.HOST -> "host ${host.percent.coerceIn(0, 100)} ${word(host.charging)}"
        }
    }

    // Normalize raw host readings to a 0..100 percentage.
    fun host(level: Int, scale: Int, plugged: Int, status: Int, present: Boolean = true): HostBattery {
        if (!present) return HostBattery(100, true) // no battery on the host
        // A negative level or non-positive scale falls back to 100; for example, level 37 with
        // scale 50 gives 74.
        val pct = if (level < 0 || scale <= 0) 100 else (level * 100.0 / scale).roundToInt().coerceIn(0, 100)
        return HostBattery(pct, plugged > 0)
    }
    fun host(intent: Intent?): HostBattery = intent?.let {
        host(it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            it.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
            it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
            it.getIntExtra(BatteryManager.EXTRA_STATUS, 0),
            it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true))
    } ?: HostBattery()
    /**
     * Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
     * listening; a null intent yields a default HostBattery().
     */
    fun readHost(context: Context): HostBattery = host(context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
}
