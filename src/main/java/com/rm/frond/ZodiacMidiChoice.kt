package com.rm.frond

import android.content.Context
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager

// Picking an external device for whole-app MIDI. Only input-capable devices qualify: for
// outgoing MIDI the input port of the receiving device is the target.
// Pure logic for the rules; Context for the device list (see [devices]).
internal object ZodiacMidiChoice {

    // The device's input port number, if it has one (TYPE_INPUT = 1).
    fun inputPort(ports: List<Pair<Int, Int>>): Int? =
        ports.firstOrNull { it.first == MidiDeviceInfo.PortInfo.TYPE_INPUT }?.second

    // `--music-midi-out <id>`, or nothing when no device is chosen.
    fun arguments(deviceId: Int?): List<String> =
        deviceId?.let { listOf("--music-midi-out", it.toString()) } ?: emptyList()

    // The device's name, else its product name, else a generic label with its id.
    fun name(info: MidiDeviceInfo): String =
        info.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: info.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
                ?.takeIf { it.isNotBlank() }
            ?: "MIDI device ${info.id}"

    // Currently connected devices with an input port, each with the name to show.
    // Empty when the service is absent.
    fun devices(context: Context): List<Pair<Int, String>> {
        // A missing or unexpected service gives the empty list rather than an exception.
        val manager = context.getSystemService(Context.MIDI_SERVICE)
            as? MidiManager ?: return emptyList()
        // Devices with only output ports are left out. Two devices may share a shown name;
        // [deviceId] then picks the first listed.
        return manager.devices
            .filter { inputPort(it.ports.map { p -> p.type to p.portNumber }) != null }
            .map { it.id to name(it) }
    }

    // The id of the first listed device with the given name; null for an empty name or
    // when no such device is connected.
    fun deviceId(devices: List<Pair<Int, String>>, name: String): Int? =
        if (name.isEmpty()) null else devices.firstOrNull { it.second == name }?.first
}
