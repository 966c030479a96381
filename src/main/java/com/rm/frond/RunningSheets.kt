/*
 * Decides which sheets, rows and icons the running-machine screens show, working from a Device's
 * capability flags and the current card, USB and debugger states. Nothing is stored between calls.
 * Each row builder starts with fixed leading rows and then appends optional ones in a set order,
 * so the order of the returned list is the order rows are shown in.
 */
package com.rm.frond

object RunningSheets {

    enum class Sheet { APPLICATIONS, CARD, DISPLAY, CONNECTIONS }

    fun barSheets(device: Device): List<Sheet> =
        listOf(Sheet.APPLICATIONS, Sheet.CARD)

    /**
     * Only the DISPLAY and CONNECTIONS menu entries open a sheet here; every other id yields null.
     */
    fun menuSheet(id: RunningMenu.Id): Sheet? = when (id) {
        RunningMenu.Id.DISPLAY -> Sheet.DISPLAY
        RunningMenu.Id.CONNECTIONS -> Sheet.CONNECTIONS
        else -> null
    }

    fun title(sheet: Sheet, device: Device): String = when (sheet) {
        Sheet.APPLICATIONS -> "Applications"
        Sheet.CARD -> "Storage"
        Sheet.DISPLAY -> "Display"
        Sheet.CONNECTIONS -> "Connections"
    }

    /**
     * Surrounding whitespace is ignored and blank names fail. ISO-8859-1 gives at most one byte
     * per character, so a 31-character name passes and a 32-character one fails.
     */
    fun validDatabaseName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotBlank() && trimmed.toByteArray(Charsets.ISO_8859_1).size <= 31
    }

    /**
     * The query is trimmed and matched case-insensitively anywhere in the name, so a blank query
     * returns the whole list.
     */
    fun matching(all: List<PalmDatabases.Info>, typed: String): List<PalmDatabases.Info> =
        all.filter { it.name.contains(typed.trim(), ignoreCase = true) }

    fun applications(all: List<PalmDatabases.Info>): List<PalmDatabases.Info> =
        all.filter { it.application }

    enum class AppAction { LAUNCH, EXPORT, DELETE }

    val appActions: List<AppAction> = listOf(AppAction.LAUNCH, AppAction.EXPORT, AppAction.DELETE)

    enum class CardIcon { IN, OUT, EJECTED, NONE }

    enum class CardRow {
        SLOT, LINKED, INSERT_LINKED, FILES, EJECT, INSERT, EXPORT_IMAGE, TRY_AGAIN, WRITE_PROTECT
    }

    /**
     * An empty slot shows OUT only when linkedOut is set; an UNKNOWN state shows no icon.
     */
    fun cardIcon(state: SdCard.State, linkedOut: Boolean): CardIcon = when (state) {
        SdCard.State.INSERTED, SdCard.State.PALM_WIFI -> CardIcon.IN
        SdCard.State.EJECTED -> CardIcon.EJECTED
        SdCard.State.NONE -> if (linkedOut) CardIcon.OUT else CardIcon.NONE
        SdCard.State.UNKNOWN -> CardIcon.NONE
    }

    /**
     * Devices without card support get no rows. Otherwise SLOT comes first; for example, an
     * EJECTED state on a memoryStick device gives SLOT, INSERT, FILES, EXPORT_IMAGE,
     * WRITE_PROTECT.
     */
    fun cardRows(device: Device, state: SdCard.State, linked: Boolean, linkedFree: Boolean):
            List<CardRow> {
        if (!device.cardSupported) return emptyList()
        val rows = mutableListOf(CardRow.SLOT)
        // LINKED appears only for an empty slot that has a link, and INSERT_LINKED also needs
        // linkedFree.
        if (state == SdCard.State.NONE && linked) {
            rows.add(CardRow.LINKED)
            if (linkedFree) rows.add(CardRow.INSERT_LINKED)
        }
        when (state) {
            SdCard.State.NONE, SdCard.State.PALM_WIFI -> {}
            SdCard.State.INSERTED -> rows.addAll(listOf(CardRow.FILES, CardRow.EJECT))
            SdCard.State.EJECTED -> rows.addAll(
                listOf(CardRow.INSERT, CardRow.FILES, CardRow.EXPORT_IMAGE)
            )
            SdCard.State.UNKNOWN -> rows.add(CardRow.TRY_AGAIN)
        }
        // Write protection is offered for INSERTED, EJECTED and PALM_WIFI states, never for an
        // empty or unknown slot.
        if (device.memoryStick && state != SdCard.State.NONE && state != SdCard.State.UNKNOWN) {
            rows.add(CardRow.WRITE_PROTECT)
        }
        return rows
    }

    /**
     * The slot can be used only once its state is known and no operation is busy or pending.
     */
    fun slotUsable(state: SdCard.State, busy: Boolean, pending: Boolean): Boolean =
        state != SdCard.State.UNKNOWN && !busy && !pending

    enum class DisplayRow {
        SIZE, SMOOTH, CONTRAST, SHOW_KEYBOARD, JOG, ROTATE, SPEED, CAMERA
    }

    fun displayRows(device: Device): List<DisplayRow> {
        val rows = mutableListOf(DisplayRow.SIZE, DisplayRow.SMOOTH)
        if (device.lcdContrast) rows.add(DisplayRow.CONTRAST)
        if (device.id == "sony-clie-tg50") rows.add(DisplayRow.SHOW_KEYBOARD)
        if (device.jogControls) rows.add(DisplayRow.JOG)
        // Each device gets exactly one of ROTATE or SPEED, chosen by runs68k.
        if (!device.runs68k) rows.add(DisplayRow.ROTATE)
        if (device.runs68k) rows.add(DisplayRow.SPEED)
        if (device.camera) rows.add(DisplayRow.CAMERA)
        return rows
    }

    enum class AudioRow { SOUND, MICROPHONE, AUDIO_PREVIEW }

    fun audioRows(device: Device): List<AudioRow> {
        val rows = mutableListOf(AudioRow.SOUND)
        // Non-68k devices always get MICROPHONE and AUDIO_PREVIEW; a 68k device gets MICROPHONE
        // only when its microphone flag is set.
        if (!device.runs68k || device.microphone) rows.add(AudioRow.MICROPHONE)
        if (!device.runs68k) rows.add(AudioRow.AUDIO_PREVIEW)
        return rows
    }

    enum class ConnRow {
        BEAM, BLUETOOTH, SERIAL, USB, USB_RETRY, USB_PORT, WIFI_MODULE, DEBUGGER, HOTSYNC
    }

    fun connectionRows(device: Device, usb: NetRelay.Phase, debuggerShown: Boolean):
            List<ConnRow> {
        val runs68k = device.runs68k
        val rows = mutableListOf(ConnRow.BEAM)
        // On 68k devices, BLUETOOTH and USB depend on the device flags; other devices always list
        // both.
        if (!runs68k || device.bluetooth) rows.add(ConnRow.BLUETOOTH)
        if (!device.serialAbsent) rows.add(ConnRow.SERIAL)
        if (!runs68k || device.usb) rows.add(ConnRow.USB)
        // USB_RETRY does not depend on runs68k. It appears whenever the device has USB and the
        // relay phase is DISCONNECTED.
        if (device.usb && usb == NetRelay.Phase.DISCONNECTED) rows.add(ConnRow.USB_RETRY)
        if (PrintJob.rowShown(device)) rows.add(ConnRow.USB_PORT)
        if (device.builtInWifi) rows.add(ConnRow.WIFI_MODULE)
        if (debuggerShown) rows.add(ConnRow.DEBUGGER)
        if (device.hotSyncButton) rows.add(ConnRow.HOTSYNC)
        return rows
    }

    /**
     * A null keyboard value blocks beaming just as true does; beaming needs infrared and a
     * keyboard value of exactly false.
     */
    fun beamUsable(device: Device, keyboard: Boolean?): Boolean =
        device.infrared && keyboard == false

    /** What a Zaurus's USB cable is plugged in as; [arg] is the word `usb-mode` takes and answers with. */
    enum class ZaurusUsbMode(val label: String, val arg: String) {
        OFF("Unplugged", "off"),
        NETWORK("USB network", "network"),
        STORAGE("USB storage", "storage");

        /**
         * For example, the reply "storage ready" has the first word storage and maps to STORAGE,
         * while an empty reply maps to OFF. portFree(OFF, null) is true, because an unknown drive
         * state counts as not attached.
         */
        companion object {
            /** The mode a `usb-mode` reply names by its first word; anything else reads as unplugged. */
            fun fromState(state: String): ZaurusUsbMode =
                entries.firstOrNull { it.arg == state.trim().substringBefore(' ') } ?: OFF

            /** The USB port is free for PC Link only while the cable is unplugged and no drive is attached. */
            fun portFree(mode: ZaurusUsbMode, driveAttached: Boolean?): Boolean =
                mode == OFF && driveAttached != true
        }
    }
}
