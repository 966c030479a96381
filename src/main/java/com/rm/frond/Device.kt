package com.rm.frond

/** A hardware family. */
data class Device(val id: String, val label: String,
                  val group: String, val released: Int,
                  val cohort: String = "",
                  val norSize: Long, val nandSize: Long, val nandRequired: Boolean,
                  val fastAudioNorMd5: String?,
                  val sound: Boolean, val storageSlot: String,
                  val sdSlot: Boolean,
                  val network: Boolean, val serialPort: Boolean, val camera: Boolean,
                  val keyboard: Boolean, val usb: Boolean,
                  val infrared: Boolean,
                  val bluetooth: Boolean,
                  val detectKind: Int,
                  val companyId: Long, val halId: Long,
                  val norLayout: Int, val headerOffset: Long, val bigCardOffset: Long,
                  val width: Int, val height: Int, val silkscreenHeight: Int,
                  internal val appNamesText: String, internal val buttonsText: String,
                  val homeX: Int, val homeY: Int, val menuX: Int, val menuY: Int,
                  val rotatingStatusBar: Boolean,
                  // Card size limits, in bytes.
                  val sdMin: Long, val sdMax: Long,
                  // Memory Stick sizes, in MiB.
                  val msSizes: List<Int> = emptyList(), val msProMax: Int = 0,
                  val sideTabWidth: Int = 0,
                  val homeKey: Int = 0,
                  val holdPresent: Boolean = false, val holdSupported: Boolean = false,
                  val memoryStick: Boolean = false, val microphone: Boolean = false,
                  val modem: Boolean = false, val irPhone: Boolean = false,
                  val usbPrinter: Boolean = false, val usbWifi: Boolean = false,
                  val builtInWifi: Boolean = false,
                  val rx1950: Boolean = false, val clieGamepad: Boolean = false,
                  val serialKeyboard: Boolean = false, val palmOs2OrLater: Boolean = false,
                  val runs68k: Boolean = false,
                  val hotSyncButton: Boolean = false,
                  val experimental: Boolean = false,
                  val pendingUsb: String = "",
                  val colourLcd: Boolean = false,
                  val platform: String = "",
                  val firmwareVariants: List<FirmwareVariant> = emptyList(),
                  val storageSlots: List<StorageSlot> = emptyList(),
                  val hasAlertLed: Boolean = false,
                  val supportedPeripherals: Set<String> = emptySet(),
                  val defaultPeripherals: Set<String> = emptySet()) {

    val listLabel: String
        get() = if (experimental) "$label · Work in progress" else label

    val serialAbsent: Boolean get() = id == "palm-zire-72"

    val infraredKeyboard: Boolean get() = keyboard && !isDana()

    val jogControls: Boolean get() = sideTabWidth > 0

    val jogBesideButtons: Boolean get() = sideTabWidth > 0 && silkscreenHeight > 0

    val linkedCards: Boolean get() = runs68k && storageSlots.isNotEmpty()

    val lcdContrast: Boolean get() = runs68k && !colourLcd

    // One card family covering the Memory Stick sizes, converted from MiB to bytes.
    val stickFamily: CardFamily get() {
        val toBytes = { mb: Int -> mb.toLong() shl 20 }
        val minSize = msSizes.minOrNull() ?: 0
        val maxSize = msSizes.maxOrNull() ?: 0
        val sizesBytes = msSizes.map(toBytes)
        return CardFamily("memory-stick", toBytes(minSize), toBytes(maxSize), "", sizesBytes)
    }

    fun familiesOf(slot: StorageSlot): List<CardFamily> =
        if (slot.stick) listOf(stickFamily) else slot.families

    val cardSupported: Boolean get() = sdSlot || memoryStick

    val cardLabel: String get() = if (storageSlot == "memory-stick") "Memory Stick" else "SD card"

    val hasNand: Boolean get() = nandSize > 0

    val firmwareLabel: String get() = if (runs68k) "ROM image" else "NOR image"

    // True when the device or any of its firmware variants has a fast-audio NOR.
    val fastAudio: Boolean
        get() = fastAudioNorMd5 != null || firmwareVariants.any { it.fastAudioNorMd5 != null }

    val lowLatencyAudio: Boolean get() = sound && !runs68k && !zodiac

    val coreFlags: List<String> get() = listOf("--device", id)

    val sdSizes: List<Int> get() {
        if (!sdSlot) return emptyList()
        // Sizes documented on the first slot's default family take precedence.
        val documented = storageSlots.firstOrNull()?.families?.firstOrNull { it.family == "" }?.sizes
        if (documented != null) return documented
        // Otherwise the standard sizes (MiB) that fall within the byte limits.
        return SD_SIZES.filter { ((it.toLong() shl 20) in sdMin..sdMax) }
    }

    val appNames: List<String> get() = appNamesText.split('|')

    val zodiac: Boolean get() = id == ZODIAC_ID

    val defaultEngine: Engine get() = if (zodiac || id == "palm-tx" || id == "palm-zire-72")
             Engine.FAST else Engine.EXACT

    val buttons: List<String> get() = buttonsText.split('|')

    // Families and models, read from the inventory's platform, cohort and id.
    val palmOs: Boolean get() = platform == "palm-os"
    val epoc: Boolean get() = cohort == "epoc-rom"
    val sibo: Boolean get() = cohort == "sibo-rom"
    val zaurus: Boolean get() = platform == "linux"
    val treo650: Boolean get() = id == "palm-treo650"
    val deviceEmulator: Boolean get() = id == "microsoft-device-emulator"
    val hp360lx: Boolean get() = id == "hp-360lx"
    val geofox: Boolean get() = id == "geofox-one"
    val osaris: Boolean get() = id == "oregon-osaris"
    val psionSeries5: Boolean get() = id == "psion-series5"
    val psion5mxPro: Boolean get() = id == "psion-5mx-pro"
    val psion5mxFamily: Boolean get() = id == "psion-5mx" || id == "psion-mc218" || psion5mxPro
    val workabout: Boolean get() = id.startsWith("psion-workabout")

    // The Zaurus's second slot is CompactFlash; all but the SL-C1000 hold a microdrive inside.
    val compactFlash: Boolean get() = zaurus
    val zaurusHasInternalCf: Boolean get() = zaurus && id != "sharp-zaurus-sl-c1000"

    // A NAND beside a NOR image (the Treo's is its DiskOnChip, the RX1950's its OS image); a
    // device with NAND alone boots from it.
    val hasSecondaryNand: Boolean get() = hasNand && norSize > 0
    val nandBoot: Boolean get() = hasNand && norSize == 0L

    val phoneRadio: Boolean get() = treo650
    val pendingRadioState: Boolean get() = treo650
    val voiceKey: Boolean get() = "voice" in buttons
    val headphonesSupported: Boolean get() = zaurus
    val screenOnlyChoice: Boolean get() = silkscreenHeight > 0
    val installsToCard: Boolean get() = zaurus
    val usbNetwork: Boolean get() = rx1950 || deviceEmulator

    // SIBO expansions: the 3-Link and 3Fax ROMs, and the Acorn Spell SSD.
    val threeLinkRom: Boolean get() = sibo
    val threeFax: Boolean get() = sibo && microphone
    val acornSpell: Boolean get() = id.startsWith("acorn-pocket-book")

    internal fun unresolvedFirmware(): Device =
        withFirmware(firmwareVariants.firstOrNull { !it.powerSupported })

    // A copy without the power button when the given variant of this device doesn't support it.
    fun withFirmware(variant: FirmwareVariant?): Device {
        if (variant == null || variant.powerSupported || variant !in firmwareVariants) return this
        return copy(buttonsText = buttons.filter { it != "power" }.joinToString("|"))
    }

    companion object {
        const val ZODIAC_ID = "tapwave-zodiac-2"

        // SD capacities, in MiB.
        val SD_SIZES = listOf(32, 64, 128, 256, 512, 1_024, 1_886)
        // Memory Stick capacities, in MiB.
        val MEMORY_STICK_SIZES = listOf(4, 8, 16, 32, 64, 128)
        val MEMORY_STICK_PRO_SIZES = listOf(256, 512, 1_024, 1_886)

        // From 1024 MiB up, rounded to the nearest GiB.
        fun sizeLabel(mib: Int): String = if (mib >= 1024) ((mib + 512) / 1024).toString() else mib.toString()

        // Whole GiB from 1 GiB up, whole MiB below.
        fun sizeLabel(bytes: Long): String =
            if (bytes >= 1L shl 30) (bytes shr 30).toString() else (bytes shr 20).toString()

        val entries: List<Device> get() = deviceInventory

        val shown: List<Device> get() = entries

        fun byId(id: String?): Device? = entries.find { it.id == id }

        val TX get() = byId("palm-tx")!!
        val E2 get() = byId("palm-e2")!!
        val ZIRE72 get() = byId("palm-zire-72")!!

        // Physical byte size of a Memory Stick of the given marketed size.
        fun memoryStickPhysicalBytes(mb: Int): Long = mb * 1_067_008L
    }
}
