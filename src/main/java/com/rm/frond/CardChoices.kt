package com.rm.frond

import java.io.File

/**
 * The choices the Cards screen and its dialogs offer: what a model takes,
 * what an image file is, and where each card is.
 */
object CardChoices {

    // What a model takes. Which kinds, and how big

    /** Whether this model runs a given kind of card at all. */
    fun deviceTakesKind(device: Device, kind: String) = when (kind) {
        "sd" -> !device.runs68k && device.sdSlot
        "ms" -> !device.runs68k && device.memoryStick && device.msSizes.isNotEmpty()
        else -> !device.runs68k && device.memoryStick && device.msProMax >= 256
    }

    /** Whether this model takes a card of this kind and size. */
    fun fits(device: Device, kind: String, size: Int) =
        deviceTakesKind(device, kind) && Cards.deviceTakes(device, kind, size)

    /**
     * Whether a size of a kind the model takes is out only because it is
     * bigger than the model accepts.
     */
    fun tooBig(device: Device, kind: String, size: Int): Boolean {
        if (!deviceTakesKind(device, kind) || fits(device, kind, size)) return false
        // A model that takes this kind but rejects a smaller size returns false here, so that size
        // is left out rather than disabled. For SD, the MB value is shifted as a Long because 2048
        // shl 20 would overflow an Int.
        return when (kind) {
            "sd" -> (size.toLong() shl 20) > device.sdMax
            "ms" -> size > (device.msSizes.maxOrNull() ?: 0)
            else -> size > device.msProMax
        }
    }

    private fun allSizes(kind: String) = when (kind) {
        "sd" -> Device.SD_SIZES
        "ms" -> Device.MEMORY_STICK_SIZES
        else -> Device.MEMORY_STICK_PRO_SIZES
    }

    /** Sizes of a kind that at least one model in `devices` takes. */
    fun sizesFor(kind: String, devices: List<Device> = Device.entries) =
        allSizes(kind).filter { s -> devices.any { fits(it, kind, s) } }

    /** Kinds that at least one model in `devices` takes. */
    fun kindsTaken(devices: List<Device> = Device.entries) =
        listOf("sd", "ms", "ms-pro").filter { sizesFor(it, devices).isNotEmpty() }

    /** Kinds that fit `device`, or that some model takes when `device` is null. */
    fun kindsFor(device: Device?, devices: List<Device> = Device.entries) =
        kindsTaken(devices).filter { device == null || deviceTakesKind(device, it) }

    class SizeOption(val size: Int, val label: String, val enabled: Boolean)

    /**
     * Sizes of a kind for `device`: sizes it takes are enabled, sizes too big
     * for it are listed disabled, and the rest are left out.
     */
    fun sizeOptions(
        kind: String,
        device: Device?,
        devices: List<Device> = Device.entries,
    ): List<SizeOption> = sizesFor(kind, devices).mapNotNull { size ->
        when {
            // With no model chosen, every size some model takes is enabled.
            device == null || fits(device, kind, size) ->
                SizeOption(size, Device.sizeLabel(size), true)
            tooBig(device, kind, size) ->
                SizeOption(size, "${Device.sizeLabel(size)} · Too big for ${device.label}", false)
            else -> null
        }
    }

    /** 128 MB when offered, else the first offered size, else null. */
    fun defaultSize(options: List<SizeOption>) =
        options.firstOrNull { it.enabled && it.size == 128 }?.size
            ?: options.firstOrNull { it.enabled }?.size

    /** A card's size label, marked "Pro" for a Pro stick. */
    fun sizeText(card: Cards.Card): String {
        val size = Device.sizeLabel(Cards.sizeOf(card.kind, card.bytes))
        return if (card.kind == "ms-pro") "Pro · $size" else size
    }

    // What a file really is

    /**
     * The kinds of card an image file can be, from its first bytes and its
     * size, among the kinds some model in `devices` takes.
     */
    fun imageKinds(
        head: ByteArray,
        bytes: Long,
        devices: List<Device> = Device.entries,
    ): List<String> {
        // copyOf(8) pads a shorter head with zeros, so a 7-byte head of just the letters still
        // matches this header. A file with this header is taken as a Memory Stick, whatever its
        // size.
        if (head.copyOf(8).contentEquals("FRONDMS\u0000".toByteArray(Charsets.US_ASCII)))
            return listOf("ms")
        if (head.copyOf(8).contentEquals("FRONDSD\u0000".toByteArray(Charsets.US_ASCII)))
            return listOf("sd")
        // A raw image must be non-empty and made of whole 512-byte sectors; anything else matches
        // no kind.
        if (bytes <= 0 || bytes % 512 != 0L) return emptyList()

        val kinds = mutableListOf<String>()
        if (devices.any { deviceTakesKind(it, "sd")
                && bytes <= it.sdMax && it.sdMin <= bytes }) {
            // Even when a model's own SD bounds allow it, the size must also fall inside this
            // fixed byte range.
            if (bytes in (32 * 1048576L)..1977614336L) kinds.add("sd")
        }
        // Stick images are matched by their logical size, not by whole MB. For example, a 16 MB
        // stick has 1024 blocks of 32 pages: (2 × 496 − 2) × 32 × 512 = 16,220,160 bytes.
        // Inserting at index 0 keeps "ms" ahead of "sd" when both match.
        stickOfLogicalBytes(bytes)
            ?.let { mb -> if (devices.any { fits(it, "ms", mb) }) kinds.add(0, "ms") }
        // Pro sticks need an exact whole-MB size that is in the list. For example, 268,435,456
        // bytes gives 256.
        if (bytes % 1048576L == 0L) {
            val mb = (bytes shr 20).toInt()
            if (mb in Device.MEMORY_STICK_PRO_SIZES && devices.any { fits(it, "ms-pro", mb) })
                kinds.add("ms-pro")
        }
        return kinds
    }

    /**
     * The size in MB of the Memory Stick whose logical blocks hold exactly
     * `bytes`, or null when no stick does.
     */
    fun stickOfLogicalBytes(bytes: Long): Int? = listOf(
        Triple(4, 512, 16),
        Triple(8, 1024, 16),
        Triple(16, 1024, 32),
        Triple(32, 2048, 32),
        Triple(64, 4096, 32),
        Triple(128, 8192, 32),
    ).firstOrNull { (_, blocks, pages) ->
        // 496 usable blocks in every 512, less two
        (blocks / 512 * 496 - 2).toLong() * pages * 512L == bytes
    }?.first


    // Machines

    class Machine(
        val dir: File,
        val name: String,
        val device: Device,
        val slot: Cards.Slot,
        val cardFile: String?,
        val running: Boolean,
    )

    /**
     * The machines in `sessions` whose model takes some kind of card, sorted
     * by name. `held` is never counted as running.
     */
    fun machines(sessions: File, held: File? = null): List<Machine> = (sessions.listFiles { f ->
        f.isDirectory && !f.name.startsWith(".")
    } ?: emptyArray()).mapNotNull { machine ->
        sessionFile(machine) ?: return@mapNotNull null
        val device = Cards.machineDevice(machine) ?: return@mapNotNull null
        // A model that takes no kind of card is left out.
        if (listOf("sd", "ms", "ms-pro").none { deviceTakesKind(device, it) })
            return@mapNotNull null
        // held is compared by canonical path, so two spellings of the same directory match. It is
        // reported not running without probing its lock.
        val running = if (held != null && held.canonicalFile == machine.canonicalFile) {
            false
        } else {
            // A machine counts as running when its run lock cannot be taken. A lock that is taken
            // is closed at once, so the probe leaves nothing held.
            Cards.tryRunLock(machine).also { it?.close() } == null
        }
        Machine(machine, Cards.machineName(machine), device, Cards.readSlot(machine),
            Cards.cardFileIn(machine), running)
    }.sortedBy { it.name.lowercase() }


    // The rows Cards draws

    class Row(
        val card: Cards.Card,
        val inDrawer: Boolean,
        val holder: String?,
        val holderDir: File?,
        val holderRunning: Boolean,
        val links: List<String>,
    ) {
        val inMachine get() = !inDrawer
    }

    /**
     * Every card, with the machine that holds it and the machines linked to
     * it. A card is in a machine when that machine's slot names it and its
     * card file is there; otherwise the machine the card names is used.
     */
    fun rows(sessions: File, held: File? = null): List<Row> {
        val drawer = Cards.libraryFor(sessions)
        val machines = machines(sessions, held)
        return Cards.entries(drawer).map { entry ->
            val links = machines.filter { it.slot.link == entry.card.id }.map { it.name }
            // A card counts as inserted only when the slot names it and the machine's card file is
            // the one for the card's kind. A slot naming it without that file does not count.
            val inserted = if (entry.inDrawer) null
                else machines.firstOrNull { it.slot.card == entry.card.id &&
                    it.cardFile == Cards.fileOfKind(entry.card.kind) }
            // Otherwise the card's own machine name is resolved under sessions. That directory
            // need not be among the listed machines.
            val claimed = if (entry.inDrawer || inserted != null) null
                else entry.card.machine?.let { File(sessions, it) }
            Row(entry.card, entry.inDrawer, inserted?.name ?: claimed?.let(Cards::machineName),
                inserted?.dir ?: claimed, inserted?.running ?: (claimed != null &&
                    (held == null || held.canonicalFile != claimed.canonicalFile) &&
                    Cards.tryRunLock(claimed).also { it?.close() } == null), links)
        }.sortedBy { it.card.name.lowercase() }
    }

    /** The one line that says where a card is. */
    fun statusText(row: Row): String {
        val home = when {
            row.holder != null -> "In ${row.holder}"
            // An unheld card that machines link to reads as Free rather than Not in a machine.
            row.links.isNotEmpty() -> "Free"
            else -> "Not in a machine"
        }
        return if (row.links.isEmpty()) home
            else "$home · Linked to ${row.links.joinToString(", ")}"
    }

    /** Cards grouped the way the screen groups them: SD cards, then Memory Sticks. */
    fun sections(rows: List<Row>) = listOf(
        "SD cards" to rows.filter { it.card.kind == "sd" },
        "Memory Sticks" to rows.filter { it.card.kind != "sd" },
    )


    // The slot picker

    class Choice(val id: String?, val text: String, val enabled: Boolean)

    /**
     * The slot picker for one machine: "No card", then every card of a kind
     * the model takes that fits it or is too big for it. Cards too big, or
     * held by another machine, are disabled.
     */
    fun pickerChoices(sessions: File, machineDir: File, device: Device, n: Int = 0): List<Choice> {
        val machine = machineDir.canonicalFile
        val choices = mutableListOf(Choice(null, "No card", true))
        // Passing machineDir as held keeps this machine from showing as running in its own picker.
        for (row in rows(sessions, machineDir)) {
            val fits = deviceTakesKind(device, row.card.kind) &&
                fits(device, row.card.kind, Cards.sizeOf(row.card.kind, row.card.bytes)) &&
                Cards.deviceTakes(device, row.card.kind, Cards.sizeOf(row.card.kind, row.card.bytes), n)
            // A card too big for the model is listed but disabled.
            val big = deviceTakesKind(device, row.card.kind) &&
                tooBig(device, row.card.kind, Cards.sizeOf(row.card.kind, row.card.bytes))
            if (!fits && !big) continue
            // A card held by this machine stays enabled; only a card held by another machine is
            // disabled.
            val current = row.holderDir?.canonicalFile == machine
            choices.add(when {
                // Too big is tested first, so a card that is both too big and held elsewhere says
                // Too big.
                !fits -> Choice(row.card.id,
                    "${row.card.name} · ${sizeText(row.card)} · Too big for ${device.label}", false)
                row.holder != null && !current ->
                    Choice(row.card.id, "${row.card.name} · ${sizeText(row.card)} · In ${row.holder}", false)
                else -> Choice(row.card.id, "${row.card.name} · ${sizeText(row.card)}", true)
            })
        }
        return choices
    }

    /**
     * The id the picker opens on: `current` when it is an enabled choice,
     * else null.
     */
    fun pickerStart(choices: List<Choice>, current: String?) =
        choices.firstOrNull { it.id == current && it.enabled }?.id

    /**
     * The picker for slot `n` of the running machine in `machine`: its title, the
     * choices, the one it opens on (`select`, else `keep` when reopening, else the
     * slot's card) and the card the slot holds.
     */
    fun choices(
        machine: File,
        n: Int,
        select: String?,
        reopening: Boolean,
        keep: String?,
        sessions: File,
    ): RunningModel.Picker {
        Cards.reconcile(sessions, machine)
        val slot = Cards.readSlot(machine, n)
        // A slot record whose card file is missing from the folder counts as no current card.
        val current = if (Cards.cardFileIn(machine, n) != null) slot.card else null
        val device = Cards.machineDevice(machine)
        val choices = device?.let { pickerChoices(sessions, machine, it, n) }
            ?: listOf(Choice(null, "No card", true))
        val shown = Cards.machineName(machine)
        // n is zero-based, so slot 0 is titled "Card 1".
        val title = if ((device?.storageSlots?.size ?: 0) > 1) "Card ${n + 1} for $shown"
            else "${if (device?.memoryStick == true) "Memory Stick" else "SD card"} for $shown"
        return RunningModel.Picker(title, choices, pickerStart(choices, select ?: if (reopening) keep else current), current)
    }


    // Linking a card to machines

    class LinkOption(val dir: File, val text: String, val enabled: Boolean, val checked: Boolean) {
        /** The machine's first slot, the one a link option stands for. */
        val ref: Cards.SlotRef get() = Cards.SlotRef(dir)
    }

    /**
     * The machines a card can be linked to, each with why it can or cannot
     * be. A machine is checked when it links the card already, or when it is
     * `tick` and can take the link.
     */
    fun linkOptions(
        sessions: File,
        id: String,
        held: File? = null,
        tick: File? = null,
    ): List<LinkOption> {
        val drawer = Cards.libraryFor(sessions)
        val card = Cards.readCard(Cards.entryDir(drawer, id)) ?: return emptyList()
        val names = Cards.entries(drawer).associate { it.card.id to it.card.name }
        val size = Cards.sizeOf(card.kind, card.bytes)
        return this.machines(sessions, held).mapNotNull { m ->
            if (!deviceTakesKind(m.device, card.kind)) return@mapNotNull null
            val fits = fits(m.device, card.kind, size)
            // A machine too big for the card is listed, saying why it cannot
            // be linked.
            if (!fits && !tooBig(m.device, card.kind, size)) return@mapNotNull null
            var text = "${m.name} · ${m.device.label}"
            val allowed = when {
                !fits -> {
                    text += " · Too big for ${m.device.label}"
                    false
                }
                // A card file that is not this card blocks linking, even when the slot names no
                // card. The label then falls back to the kind of the file.
                m.cardFile != null && m.slot.card != id -> {
                    text += " · Has ${m.slot.card?.let { names[it] }
                        ?: Cards.kindName(Cards.kindOfFile(m.cardFile))}, take it out first"
                    false
                }
                // Only a stopped machine can take the link; an existing link to another card is
                // shown but does not block it.
                !m.running -> {
                    if (m.slot.link != null && m.slot.link != id)
                        text += " · Linked to ${names[m.slot.link] ?: "another card"}"
                    true
                }
                else -> {
                    text += " · Running"
                    false
                }
            }
            // A machine that already links the card stays checked even when it is disabled.
            val checked = m.slot.link == id ||
                (allowed && tick != null && tick.canonicalFile == m.dir.canonicalFile)
            LinkOption(m.dir, text, allowed, checked)
        }
    }

    /**
     * The link options for card `id` offered from the running machine in `dir`: that
     * machine is ticked and not counted as running.
     */
    fun linkMachines(id: String, dir: File): List<LinkOption> =
        linkOptions(dir.absoluteFile.parentFile, id, dir, dir)

    /** The slots that link card `id`, less `without`. */
    fun linksWithout(sessions: File, id: String, without: Cards.SlotRef): List<Cards.SlotRef> =
        (sessions.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray())
            .flatMap { dir ->
                (0 until Cards.SLOTS).filter { Cards.readSlot(dir, it).link == id }
                    .map { Cards.SlotRef(dir, it) }
            }
            .filter { it.key != without.key }


    // Duplicating a machine that holds a card

    /** What a duplicate of the machine in `dir` may do with its card. */
    fun duplicateChoices(sessions: File, dir: File): List<CardChoice> {
        val drawer = Cards.libraryFor(sessions)
        val slot = Cards.readSlot(dir)
        // A card file whose entry is missing from the drawer offers no choice.
        val file = Cards.cardFileIn(dir)
        val card = slot.card
        return when {
            file != null && card != null &&
                Cards.readCard(Cards.entryDir(drawer, card)) != null ->
                listOf(CardChoice.LINK, CardChoice.COPY, CardChoice.NONE)
            // A card file whose drawer entry is missing gives no choices, even if the slot also
            // has a link.
            file != null -> emptyList()
            slot.link != null && Cards.readCard(Cards.entryDir(drawer, slot.link)) != null ->
                listOf(CardChoice.LINK, CardChoice.NONE)
            else -> emptyList()
        }
    }

    /** The name of the card a machine holds, or else links to. */
    fun cardNameOf(sessions: File, dir: File): String? {
        val drawer = Cards.libraryFor(sessions)
        val slot = Cards.readSlot(dir)
        // The slot's card id counts only while a card file is present; otherwise the link is used.
        val id = (if (Cards.cardFileIn(dir) != null) slot.card else null) ?: slot.link
        return id?.let { Cards.readCard(Cards.entryDir(drawer, it))?.name }
    }

    fun choiceLabel(choice: CardChoice) = when (choice) {
        CardChoice.LINK -> "Link"
        CardChoice.COPY -> "Copy"
        CardChoice.NONE -> "No card"
    }

    fun duplicateClause(choice: CardChoice, card: String, copyName: String, machine: String) = when (choice) {
        CardChoice.LINK -> "The copy shares $card with $machine."
        CardChoice.COPY -> "The copy gets its own card, $copyName."
        CardChoice.NONE -> "The copy has no card."
    }

    /** What a delete says about the machine's card. null when it holds no card file. */
    fun deleteClause(sessions: File, dir: File): String? {
        // A machine that only links a card, with no card file, gets no clause.
        Cards.cardFileIn(dir) ?: return null
        val name = Cards.readSlot(dir).card?.let {
            Cards.readCard(Cards.entryDir(Cards.libraryFor(sessions), it))?.name
        }
        return if (name != null) "Its card $name stays in Cards."
            else "Its card stays in Cards."
    }

}
