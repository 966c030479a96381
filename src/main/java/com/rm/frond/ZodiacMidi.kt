package com.rm.frond

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException

// The output end of whole-app MIDI: bytes sent here go out to one external device.
// Opening is asynchronous, so sends before the device opens (and sends after it drops)
// are simply dropped. Transport failures are reported to the native side.
internal class ZodiacMidi(
    context: Context,
    deviceId: Int,
) {

    /**
     * Guards device, closed and the port assignment, so the open callback and close() can't
     * interleave.
     */
    private val lock = Any()

    // null until the open callback hands over a port; once closed, a late callback
    // closes its device instead of keeping it.
    @Volatile
    private var port: MidiInputPort? = null
    private var device: MidiDevice? = null
    private var closed = false

    // A failure is reported once and stays failed.
    @Volatile
    private var failed = false

    init {
        open(context, deviceId)
    }

    private fun open(context: Context, deviceId: Int) {
        // Clears any earlier failure first, so only this instance's outcome is reported from here
        // on.
        ZodiacMidiNative.report(false)
        val manager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
        val info = manager?.devices?.firstOrNull { it.id == deviceId }
        val portNumber = info?.let { device ->
            ZodiacMidiChoice.inputPort(device.ports.map { it.type to it.portNumber })
        }
        // Any missing piece is reported as a failure at once and no open is attempted, so every
        // send is dropped.
        if (manager == null || info == null || portNumber == null) {
            Log.w("Frond", "MIDI out: no device $deviceId with an input port")
            ZodiacMidiNative.report(true)
            return
        }
        manager.openDevice(
            info,
            { opened ->
                if (opened == null) {
                    Log.w("Frond", "MIDI out: couldn't open device $deviceId")
                    if (!synchronized(lock) { closed }) ZodiacMidiNative.report(true)
                    return@openDevice
                }
                // Checked under the lock: either close() already ran and the device is closed
                // here, or close() later finds and closes both.
                val openedPort = synchronized(lock) {
                    if (closed) {
                        opened.close()
                        return@openDevice
                    }
                    device = opened
                    // A failed port open leaves port null but keeps device stored, so close()
                    // still releases it.
                    port = try {
                        opened.openInputPort(portNumber)
                    } catch (_: RuntimeException) {
                        null
                    }
                    port != null
                }
                if (!openedPort) {
                    Log.w("Frond", "MIDI out: couldn't open port $portNumber of device $deviceId")
                    ZodiacMidiNative.report(true)
                } else {
                    Log.i("Frond", "MIDI out: ${ZodiacMidiChoice.name(info)} port $portNumber")
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }

    fun send(bytes: ByteArray, timestampNs: Long) {
        try {
            // port is read once; when it is null the bytes are dropped without any report.
            port?.send(bytes, 0, bytes.size, timestampNs)
        } catch (_: IOException) {
            // Device ports can go away mid-send; report once and never throw to the caller.
            if (!failed) {
                failed = true
                ZodiacMidiNative.report(true)
            }
        } catch (_: IllegalStateException) {
            // Port closed underneath a racing send — same as no port.
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            port?.close()
            port = null
            device?.close()
            device = null
        }
    }
}
