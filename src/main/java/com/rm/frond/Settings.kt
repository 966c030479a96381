package com.rm.frond

import android.content.Context
import android.content.Intent

/** App-wide preferences: behaviour choices that remain in place between games. */
data class Settings(
    val size: ScreenSize = ScreenSize.FIT,
    val smoothing: Boolean = false,
    val orientation: Orientation = Orientation.PROGRAM,
    val sound: Boolean = true,
    val debugger: Boolean = false,
    val debuggerPort: Int = DebugLink.DEFAULT_PORT,
    /** Whether the firmware page takes images Frond doesn't recognize. Stored only; no switch sets it. */
    val allowUnsupportedRoms: Boolean = false,
) {

    /**
     * Writes the same keys that from() reads back, so renaming a key here means renaming it there
     * too.
     */
    fun putInto(intent: Intent): Intent = intent
        .putExtra(EXTRA_SIZE, size.name)
        .putExtra(EXTRA_SMOOTHING, smoothing)
        .putExtra(EXTRA_ORIENTATION, orientation.name)
        .putExtra(EXTRA_SOUND, sound)
        .putExtra(EXTRA_DEBUGGER, debugger)
        .putExtra(EXTRA_DEBUGGER_PORT, debuggerPort)

    companion object {
        private const val FILE = "settings"
        private const val EXTRA_SIZE = "size"
        private const val EXTRA_SMOOTHING = "smoothing"
        private const val EXTRA_ORIENTATION = "orientation"
        private const val EXTRA_SOUND = "sound"
        private const val EXTRA_FAST_AUDIO = "fastAudio"
        private const val EXTRA_DEBUGGER = "debugger"
        private const val EXTRA_DEBUGGER_PORT = "debuggerPort"
        private const val ALLOW_UNSUPPORTED_ROMS = "allowUnsupportedRoms"
        private const val FAST_AUDIO_PREFIX = "fastAudio."
        private const val FAST_AUDIO_MIGRATED = "fastAudioPerDevice"

        // Matches names exactly, so a null or unknown stored string gives the fallback instead of
        // throwing as valueOf would.
        private inline fun <reified T : Enum<T>> enumOr(name: String?, fallback: T): T =
            enumValues<T>().firstOrNull { it.name == name } ?: fallback

        /** The per-machine settings for [device] built from the app-wide ones:
            the draw size, the smoothing toggle, sound and the device's fast
            audio choice, with on-screen jog controls. */
        fun legacyMachine(context: Context, device: Device?): MachineSettings {
            // Migration runs before any read, so the old global switch is already spread to
            // per-device keys on first use.
            migrateFastAudio(context)
            val settings = load(context)
            // With a null device, fast audio is off.
            return MachineSettings(
                size = settings.size,
                smoothing = settings.smoothing,
                sound = settings.sound,
                fastAudio = device?.let { fastAudio(context, it) } ?: false,
                jogControls = JogControls.SCREEN,
            )
        }

        /** True when [device] supports fast audio and it is switched on for
            that device. */
        fun fastAudio(context: Context, device: Device): Boolean {
            val prefs = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
            // Both must hold, so a stored true for a device without fast audio still reads false;
            // a device with id 7 uses key "fastAudio.7".
            return device.fastAudio && prefs.getBoolean(FAST_AUDIO_PREFIX + device.id, false)
        }

        /** Moves the old global fast audio switch to per-device keys, once. */
        fun migrateFastAudio(context: Context) {
            val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // The marker makes this a one-time step; later calls return here.
            if (prefs.getBoolean(FAST_AUDIO_MIGRATED, false)) return
            // Nothing is written until apply, so the check below still sees the old global key.
            // The marker, the removal and the per-device keys are committed together.
            val editor = prefs.edit().putBoolean(FAST_AUDIO_MIGRATED, true)
                .remove(EXTRA_FAST_AUDIO)
            // A global opt-in carries over to every device that supports fast audio.
            if (prefs.getBoolean(EXTRA_FAST_AUDIO, false)) {
                Device.entries.filter { it.fastAudio }.forEach { device ->
                    editor.putBoolean(FAST_AUDIO_PREFIX + device.id, true)
                }
            }
            editor.apply()
        }

        fun load(context: Context): Settings {
            val prefs = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
            // Missing or unrecognised values take the constructor defaults. The stored port is
            // passed to NetRelay.port as text and becomes 3333 when that returns null.
            return Settings(
                size = enumOr(prefs.getString(EXTRA_SIZE, null), ScreenSize.FIT),
                smoothing = prefs.getBoolean(EXTRA_SMOOTHING, false),
                orientation = enumOr(prefs.getString(EXTRA_ORIENTATION, null), Orientation.PROGRAM),
                sound = prefs.getBoolean(EXTRA_SOUND, true),
                debugger = prefs.getBoolean(EXTRA_DEBUGGER, false),
                debuggerPort = NetRelay.port(prefs.getInt(EXTRA_DEBUGGER_PORT, DebugLink.DEFAULT_PORT).toString()) ?: DebugLink.DEFAULT_PORT,
                allowUnsupportedRoms = prefs.getBoolean(ALLOW_UNSUPPORTED_ROMS, false),
            )
        }

        /** Stores the orientation and the debugger settings. */
        fun save(context: Context, settings: Settings) {
            // Size, smoothing and sound are not written here, so their stored values stay as they
            // were.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_ORIENTATION, settings.orientation.name)
                .putBoolean(EXTRA_DEBUGGER, settings.debugger)
                .putInt(EXTRA_DEBUGGER_PORT, settings.debuggerPort)
                .apply()
        }

        /** The settings for this launch: what the launcher handed down, else
            what it last saved, else the defaults. */
        fun from(context: Context, intent: Intent?): Settings {
            val saved = load(context)
            // Without extras the saved settings are returned unchanged. Each missing extra keeps
            // only its own saved field.
            val extras = intent?.extras ?: return saved
            return Settings(
                size = enumOr(extras.getString(EXTRA_SIZE), saved.size),
                smoothing = extras.getBoolean(EXTRA_SMOOTHING, saved.smoothing),
                orientation = enumOr(extras.getString(EXTRA_ORIENTATION), saved.orientation),
                sound = extras.getBoolean(EXTRA_SOUND, saved.sound),
                debugger = extras.getBoolean(EXTRA_DEBUGGER, saved.debugger),
                debuggerPort = extras.getInt(EXTRA_DEBUGGER_PORT, saved.debuggerPort),
                allowUnsupportedRoms = saved.allowUnsupportedRoms,
            )
        }
    }
}
