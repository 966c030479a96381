package com.rm.frond

/**
 * Sizes and rules of the running bar, kept as plain Int/Boolean values apart from the
 * Compose tree.
 */
object RunningBar {
    /**
     * Delay in milliseconds (4 s) for auto-hide, which applies only while autoHides holds.
     */
    const val AUTO_HIDE_MS = 4000L

    /** Touch area of the bar's handle. */
    const val HANDLE_TOUCH_WIDTH_DP = 96
    /**
     * Equal to the landscape bar height and 8 dp under the portrait height.
     */
    const val HANDLE_TOUCH_HEIGHT_DP = 40

    const val HEIGHT_DP = 48
    const val LANDSCAPE_HEIGHT_DP = 40
    /**
     * Least room, in dp, that must stay beside a bar that takes its own space. For example, a 48
     * px bar in 240 px leaves 192, below 200, so the bar overlays instead.
     */
    const val MIN_PALM_DP = 200

    /** Whether the device has a power button. */
    fun powerKey(device: Device): Boolean = "power" in device.buttons

    /** Whether the device has sound. */
    fun soundKey(device: Device): Boolean = device.sound

    /** A shown bar in own-space mode takes its own space only when at least [minPalmPx]
     *  is left beside it. */
    fun takesSpace(
        mode: BarMode,
        shown: Boolean,
        barPx: Int,
        availablePx: Int,
        minPalmPx: Int,
    ): Boolean =
        mode == BarMode.OWN_SPACE && shown && availablePx - barPx >= minPalmPx

    /**
     * The surface's top margin: the IME buttons' height, or the bar's height when the bar
     * takes its own space, whichever is larger.
     */
    fun surfaceTopMargin(
        mode: BarMode,
        shown: Boolean,
        barPx: Int,
        availablePx: Int,
        minPalmPx: Int,
        imeButtonsPx: Int,
    ): Int = maxOf(
        imeButtonsPx,
        if (takesSpace(mode, shown, barPx, availablePx, minPalmPx)) barPx else 0,
    )

    /** In auto-hide mode a shown bar hides by itself only while no menu, sheet or dialog
     *  is open. */
    fun autoHides(
        mode: BarMode,
        shown: Boolean,
        menuOpen: Boolean,
        sheetOpen: Boolean,
        dialogOpen: Boolean,
    ): Boolean =
        mode == BarMode.AUTO_HIDE && shown && !menuOpen && !sheetOpen && !dialogOpen

    /** The side sheet takes 45% of the screen width, capped at 360 dp. */
    fun sideSheetWidthDp(screenWidthDp: Int): Int =
        minOf(360, screenWidthDp * 45 / 100)

    /** The device's label on 68k devices, the engine's label otherwise. */
    fun subtitle(device: Device, settings: MachineSettings): String =
        if (device.runs68k) device.label else settings.engine.label

    /** The corner buttons show while the bar is hidden. */
    fun cornerButtons(shown: Boolean): Boolean = !shown

    /** The handle is centred in portrait. */
    fun handleCentred(portrait: Boolean): Boolean = portrait

    /** The bar's height depends only on the orientation. */
    fun heightDp(portrait: Boolean): Int =
        if (portrait) HEIGHT_DP else LANDSCAPE_HEIGHT_DP

    /** Portrait keeps the bottom sheet; landscape opens the menu as a side sheet. */
    fun sideSheet(portrait: Boolean): Boolean = !portrait
}
