/*
 * Runs a looping vibration on a game controller or on the device's own vibrator while a motor flag
 * is on. set starts or stops it; start collects external joystick or gamepad devices, lets
 * RumbleChoice choose a pad and a target, and records which vibrator and pad are running. added
 * and forget rerun that choice when controllers come or go. In notification mode a silent ringer
 * suppresses rumble and the vibration uses notification audio attributes.
 */
package com.rm.frond

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice

internal class Rumble(
    private val context: Context,
    private val notification: Boolean = false,
) {
    /**
     * Disabling stops at once; stop also clears on, so the next set(true) restarts.
     */
    var enabled = true
        set(value) {
            field = value
            if (!value) stop()
        }
    private var on = false
    private var running: Vibrator? = null
    private var runningPad: Int? = null
    var controller: Int? = null

    fun set(motor: Boolean) {
        // Repeated identical calls are ignored, so the waveform is not restarted.
        if (motor == on) return
        on = motor
        if (!motor) stop() else start()
    }

    /**
     * gone drops a disconnecting pad that may still be listed.
     */
    private fun start(gone: Int? = null) {
        // Returning here leaves on true while nothing vibrates.
        if (notification && context.getSystemService(AudioManager::class.java)
                ?.ringerMode == AudioManager.RINGER_MODE_SILENT
        ) return
        val pads = connectedControllers().filterNot { it == gone }
        val pad = RumbleChoice.pick(pads, { controllerVibrator(it) != null }, controller)
        val chosen = pad?.let(::controllerVibrator)
        val phone = phoneVibrator()
        // A connected pad that cannot vibrate gives NONE, so the phone is not used instead.
        val target = RumbleChoice.target(enabled, pads.isNotEmpty(), chosen != null, phone != null)
        val vibrator = when (target) {
            RumbleTarget.CONTROLLER -> chosen
            RumbleTarget.PHONE -> phone
            RumbleTarget.NONE -> null
        } ?: return
        // Zero delay, then 1000 ms on; repeat index 0 loops it until cancel.
        val effect = VibrationEffect.createWaveform(longArrayOf(0, 1000), 0)
        if (notification) vibrator.vibrate(
            effect,
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
        ) else vibrator.vibrate(effect)
        running = vibrator
        // Only a controller's vibrator is tied to a pad that can disconnect.
        runningPad = if (vibrator === chosen) pad else null
    }

    private fun connectedControllers() = InputDevice.getDeviceIds().toList().mapNotNull { id ->
        val device = InputDevice.getDevice(id)
        // Before Q isExternal cannot be read, so every device counts as external.
        val deviceExternal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            device?.isExternal != false
        } else {
            true
        }
        if (device != null &&
            !device.isVirtual &&
            deviceExternal &&
            (device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
                device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD)
        ) id else null
    }

    fun stop() {
        running?.cancel()
        running = null
        runningPad = null
        on = false
    }

    fun added(device: Int) = repick(device)
    /**
     * Clearing a departed preferred pad lets the next pick fall to the first vibrating pad.
     */
    fun forget(device: Int) {
        if (controller == device) controller = null
        repick(device, device)
    }

    private fun repick(device: Int, gone: Int? = null) {
        // Example: on, running on the phone (runningPad null), pad 5 added: restart on the pad;
        // running on pad 7 while pad 3 goes: nothing changes.
        if (!RumbleChoice.repick(on, runningPad, gone)) return
        // An added device that is not an external joystick or gamepad leaves rumble alone.
        if (gone == null && device !in connectedControllers()) return
        // Cancel first so two vibrators never run together.
        running?.cancel()
        running = null
        runningPad = null
        start(gone)
    }

    private fun controllerVibrator(id: Int): Vibrator? {
        val device = InputDevice.getDevice(id) ?: return null
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                device.vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                device.vibrator
            }
        // Null when the vibrator reports no hardware, so callers treat the pad as unable to
        // rumble.
        return vibrator.takeIf(Vibrator::hasVibrator)
    }

    private fun phoneVibrator(): Vibrator? {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
        return vibrator?.takeIf(Vibrator::hasVibrator)
    }
}
