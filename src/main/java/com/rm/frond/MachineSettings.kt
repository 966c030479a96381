package com.rm.frond

import org.json.JSONObject

/**
 * The whole configuration of one machine, as one value.
 */
data class MachineSettings(
    val size: ScreenSize = ScreenSize.FIT,
    val smoothing: Boolean = false,
    /** The MIPS meter, off by default. */
    val showMips: Boolean = false,
    val sound: Boolean = true,
    val fastAudio: Boolean = false,
    val microphone: Boolean = false,
    /** Whether the TG-50 keyboard is shown. */
    val showKeyboard: Boolean = true,
    val jogControls: JogControls = JogControls.KEYBOARD,
    val engine: Engine = Engine.EXACT,
    /** 0-100. */
    val contrast: Int = DEFAULT_CONTRAST,
    /** Whether [contrast] was ever set - an unset one is not passed
     * to the host. */
    val contrastSet: Boolean = false,
    val speed: CpuSpeed = CpuSpeed.ORIGINAL,
    val barShown: Boolean = true,
    val barMode: BarMode = BarMode.AUTO_HIDE,
    /** Normalised by [InfraredChoice]. */
    val infrared: String = "off",
    /** Normalised by [InfraredChoice]. */
    val serial: String = "off",
    /** Normalised by [BluetoothChoice]. */
    val bluetooth: String = "off",
    val danaView: DanaView = DanaView(),
    /** A [UsbPort] arg word. */
    val usbPort: String = "off",
    val wifiModule: Boolean = true,
    /** Only the screen, without the silkscreen area. */
    val screenOnly: Boolean = false,
    val jogLandscape: JogLandscape = JogLandscape.BESIDE,
    val rumble: Boolean = true,
    val psionModel: PsionModel = PsionModel.STANDARD,
    /** A [RecordKey] arg word. */
    val recordKey: String = "none",
    val batteryMode: BatteryMode = BatteryMode.MAX,
    /** 0-100, for [BatteryMode.LEVEL]. */
    val batteryLevel: Int = 100,
    val batteryCharging: Boolean = false,
    val headphonesIn: Boolean = false,
    /** The Clié gamepad attachment. */
    val gamepad: Boolean = false,
    val deviceEmulatorSettings: DeviceEmulatorSettings = DeviceEmulatorSettings(),
) {
    /**
     * This configuration as JSON, readable again by [Companion.from].
     */
    fun json(): JSONObject {
        // The derived flags showJogControls and usbPrinter are written beside the words they come
        // from. from() reads a flag only when its word is missing, or for jog controls
        // unrecognised.
        val value = JSONObject()
            .put("size", size.name)
            .put("smoothing", smoothing)
            .put("showMips", showMips)
            .put("sound", sound)
            .put("fastAudio", fastAudio)
            .put("microphone", microphone)
            .put("showKeyboard", showKeyboard)
            .put("jogControls", jogControls.arg)
            .put("showJogControls", jogControls != JogControls.HIDDEN)
            .put("engine", engine.arg)
            .put("speed", speed.arg)
            .put("barShown", barShown)
            .put("barMode", barMode.arg)
            .put("infrared", infrared)
            .put("serial", serial)
            .put("bluetooth", bluetooth)
            .put("danaView", danaView.json())
            .put("usbPort", usbPort)
            .put("usbPrinter", usbPort == "printer")
            .put("wifiModule", wifiModule)
            .put("screenOnly", screenOnly)
            .put("jogLandscape", jogLandscape.arg)
            .put("rumble", rumble)
            .put("psionModel", psionModel.arg)
            .put("recordKey", recordKey)
            .put("batteryMode", batteryMode.arg)
            .put("batteryLevel", batteryLevel)
            .put("batteryCharging", batteryCharging)
            .put("headphonesIn", headphonesIn)
            .put("gamepad", gamepad)
            .put("deviceEmulator", deviceEmulatorSettings.json())
        // Contrast is only written once it has been set.
        if (contrastSet) value.put("contrast", contrast)
        return value
    }

    /** The host-wide display knobs ([settings]) with this machine's. */
    fun applyTo(settings: Settings): Settings =
        settings.copy(size = size, smoothing = smoothing, sound = sound)

    /**
     * The options this configuration adds to a launch line.
     */
    fun arguments(
        soundSupported: Boolean = true,
        tg50Controls: Boolean = false,
        m68k: Boolean = false,
        colourLcd: Boolean = false,
        /** Whether to pass the jog-controls option; defaults to [tg50Controls]. */
        jogControls: Boolean = tg50Controls,
    ): List<String> = buildList {
        addAll(listOf("--window-fit", this@MachineSettings.size.arg))
        if (smoothing) add("--smooth-lcd")
        // Hiding the keyboard only means something on machines with TG-50 controls.
        if (tg50Controls && !showKeyboard) add("--hide-keyboard")
        // This parameter shadows the jogControls property, so the arg word is read through
        // this@MachineSettings.
        if (jogControls) {
            add("--jog-controls")
            add(this@MachineSettings.jogControls.arg)
        }
        // Sound is off when the host cannot play it, whatever the setting says.
        if (!soundSupported || !sound) add("--no-sound")
        if (m68k) {
            // A colour LCD has no contrast to set.
            if (contrastSet && !colourLcd) {
                // An unset contrast is left to the host, as in json().
                addAll(listOf("--contrast", contrast.toString()))
            }
            // Only UNCAPPED is passed, so the original speed adds no option.
            if (speed == CpuSpeed.UNCAPPED) addAll(listOf("--speed", speed.arg))
        } else {
            if (engine == Engine.FAST) addAll(listOf("--engine", engine.arg))
            // Without an m68k CPU, uncapped speed is passed as a MIPS cap of 1000, never as the
            // speed word.
            if (speed == CpuSpeed.UNCAPPED) addAll(listOf("--mips", UNCAPPED_MIPS.toString()))
        }
    }

    /**
     * The audio options for a launch line. [qualified] runs only when
     * fast audio is on and [lowLatencyAvailable].
     */
    fun audioArguments(
        lowLatencyAvailable: Boolean,
        period: Int, qualified: () -> Boolean,
    ): List<String> = buildList {
        if (fastAudio && lowLatencyAvailable) {
            // qualified() runs only inside this check. When it is false, low latency falls back to
            // a queue.
            add(if (qualified()) "--fast-audio" else "--low-latency-queue")
        }
        // The period is always passed, even with fast audio off.
        addAll(listOf("--audio-period", period.toString()))
    }

    /**
     * The display knobs as `key=value` words, separated by spaces.
     */
    fun displayArgument(
        tg50Controls: Boolean = false,
        m68k: Boolean = false,
        colourLcd: Boolean = false,
        jogControls: Boolean = tg50Controls,
    ): String = buildString {
        append("fit=", size.arg, " smooth=", if (smoothing) "on" else "off")
        if (tg50Controls) append(" keyboard=", if (showKeyboard) "on" else "off")
        if (jogControls) append(" jog=", this@MachineSettings.jogControls.arg)
        // Unlike arguments(), the contrast is written here even when contrastSet is false.
        if (m68k && !colourLcd) append(" contrast=", contrast.toString())
    }

    /**
     * This configuration moved to another device: an engine left at
     * [from]'s default follows to [to]'s default.
     */
    fun forDevice(from: Device, to: Device): MachineSettings =
        if (engine != from.defaultEngine) this
        else copy(engine = to.defaultEngine)

    companion object {
        /** The contrast a machine starts with. */
        const val DEFAULT_CONTRAST = 50

        /** The `--mips` value for [CpuSpeed.UNCAPPED]. */
        const val UNCAPPED_MIPS = 1000

        /** The knob defaults of [device], for a selection with no
         * configuration of its own yet. */
        fun defaults(device: Device): MachineSettings =
            MachineSettings(engine = device.defaultEngine)

        /** A stored `jogControls` arg word, else from `showJogControls`:
         * false means hidden, true the on-screen keys. */
        private fun jogControls(json: JSONObject): JogControls {
            // A missing or unknown word matches no entry, so the showJogControls flag decides.
            val stored = JogControls.entries.firstOrNull {
                it.arg == json.optString("jogControls")
            }
            if (stored != null) return stored
            // With neither key usable, jog controls come back as SCREEN, not the fallback's value
            // or the KEYBOARD default.
            return if (json.optBoolean("showJogControls", true)) JogControls.SCREEN
            else JogControls.HIDDEN
        }

        fun from(json: JSONObject?, fallback: MachineSettings = MachineSettings()): MachineSettings {
            // A null object returns the fallback unchanged.
            if (json == null) return fallback
            // A key that is missing or unrecognised takes the fallback's value, except
            // showKeyboard, which is then true. Contrast is clamped, so 150 becomes 100, and
            // contrastSet stays true once either side has it.
            return MachineSettings(
                size = ScreenSize.entries.firstOrNull {
                    // Sizes are matched by enum name, as json() writes them, so renaming a
                    // ScreenSize constant makes stored configurations fall back to the fallback's
                    // size.
                    it.name == json.optString("size")
                } ?: fallback.size,
                smoothing = json.optBoolean("smoothing", fallback.smoothing),
                showMips = json.optBoolean("showMips", fallback.showMips),
                sound = json.optBoolean("sound", fallback.sound),
                fastAudio = json.optBoolean("fastAudio", fallback.fastAudio),
                microphone = json.optBoolean("microphone", fallback.microphone),
                showKeyboard = json.optBoolean("showKeyboard", true),
                jogControls = jogControls(json),
                engine = Engine.entries.firstOrNull {
                    it.arg == json.optString("engine")
                } ?: fallback.engine,
                contrast = json.optInt("contrast", fallback.contrast).coerceIn(0, 100),
                contrastSet = json.has("contrast") || fallback.contrastSet,
                speed = CpuSpeed.entries.firstOrNull {
                    it.arg == json.optString("speed")
                } ?: fallback.speed,
                barShown = json.optBoolean("barShown", fallback.barShown),
                barMode = BarMode.entries.firstOrNull {
                    it.arg == json.optString("barMode")
                } ?: fallback.barMode,
                infrared = InfraredChoice.normaliseInfrared(
                    json.optString("infrared", fallback.infrared)),
                serial = InfraredChoice.normaliseSerial(
                    json.optString("serial", fallback.serial)),
                bluetooth = BluetoothChoice.normalise(
                    json.optString("bluetooth", fallback.bluetooth)),
                danaView = DanaView.from(json.optJSONObject("danaView"), fallback.danaView),
                // The `usbPrinter` flag is read when no `usbPort` is stored.
                usbPort = if (json.has("usbPort")) {
                    // A stored usbPort always wins over usbPrinter.
                    UsbPort.normalise(json.optString("usbPort"))
                } else if (json.has("usbPrinter")) {
                    UsbPort.normalise(null, json.optBoolean("usbPrinter"))
                } else fallback.usbPort,
                wifiModule = json.optBoolean("wifiModule", fallback.wifiModule),
                screenOnly = json.optBoolean("screenOnly", fallback.screenOnly),
                jogLandscape = JogLandscape.entries.firstOrNull {
                    it.arg == json.optString("jogLandscape")
                } ?: fallback.jogLandscape,
                rumble = json.optBoolean("rumble", fallback.rumble),
                psionModel = PsionModel.entries.firstOrNull {
                    it.arg == json.optString("psionModel")
                } ?: fallback.psionModel,
                recordKey = json.optString("recordKey", fallback.recordKey),
                batteryMode = BatteryMode.entries.firstOrNull {
                    it.arg == json.optString("batteryMode")
                } ?: fallback.batteryMode,
                batteryLevel = json.optInt("batteryLevel", fallback.batteryLevel).coerceIn(0, 100),
                batteryCharging = json.optBoolean("batteryCharging", fallback.batteryCharging),
                headphonesIn = json.optBoolean("headphonesIn", fallback.headphonesIn),
                gamepad = json.optBoolean("gamepad", fallback.gamepad),
                deviceEmulatorSettings = json.optJSONObject("deviceEmulator")
                    ?.let { DeviceEmulatorSettings.from(it) } ?: fallback.deviceEmulatorSettings,
            )
        }
    }
}
