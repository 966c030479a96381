package com.rm.frond.ui

import com.rm.frond.RunningMenu
import com.rm.frond.RunningSheets

/**
 * Callbacks the bar invokes.
 *
 * @property back Back action.
 * @property toggleSound Toggles the sound.
 * @property power Power action.
 * @property keyboard Keyboard action.
 * @property show Reveals the bar.
 * @property hide Hides the bar.
 * @property autoHide Runs once the auto-hide delay has passed.
 * @property openMenu Opens the Device menu.
 * @property menuRow Handles a Device menu row.
 * @property openSheet Pulls a sheet up.
 * @property closeSheet Puts it away.
 * @property filesOpen Reports whether the Files window is open.
 * @property record Holds the record key down (true) or lets it go (false).
 * @property startSync Starts a sync from the bar.
 * @property answerPartnership Answers the ActiveSync partnership question: set up (true) or guest.
 */
internal class RunningBarActions(
    val back: () -> Unit,
    val toggleSound: () -> Unit,
    val power: () -> Unit,
    val keyboard: () -> Unit,
    val show: () -> Unit,
    val hide: () -> Unit,
    val autoHide: () -> Unit,
    val openMenu: () -> Unit,
    val menuRow: (RunningMenu.Id) -> Unit,
    val openSheet: (RunningSheets.Sheet) -> Unit,
    val closeSheet: () -> Unit,
    val filesOpen: (Boolean) -> Unit,
    val record: (Boolean) -> Unit,
    val startSync: () -> Unit,
    val answerPartnership: (Boolean) -> Unit,
)
