package com.rm.frond

/** Where music is rendered to sound. */
internal enum class MusicOutput(val label: String, val arg: String) {
    FM("Built-in FM Synth", ""),
    SOUNDFONT("SoundFont", "soundfont"),
    MIDI("MIDI device", "midi"),
}
