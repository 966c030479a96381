package com.rm.frond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rm.frond.BarMode
import com.rm.frond.Device
import com.rm.frond.RunningMenu
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets

/**
 * What the bar shows, held as Compose state.
 *
 * @property shown Whether the bar should be on-screen. True at creation.
 * @property mode Where the bar waits.
 * @property portrait Whether the mirror is taller than wide.
 * @property touches The touches counted so far.
 * @property name The name line.
 * @property subtitle The subtitle line.
 * @property sound Whether sound is on.
 * @property soundKey Whether the sound key is shown.
 * @property powerKey Whether the power key is shown.
 * @property keyboardKey Whether the keyboard key is shown.
 * @property menuOpen Whether the Device menu is showing.
 * @property device The current device; null while unresolved.
 * @property model The running model; null while unset.
 * @property dialog Whichever menu dialog is open.
 * @property sheet Whichever sheet is pulled up now.
 * @property syncStatus What a running sync is doing; null while none runs.
 * @property partnership Whether the core is asking whether to set up an ActiveSync partnership.
 */
internal class RunningBarState {
    /**
     * Every field is snapshot state, so any write recomposes whatever reads it.
     */
    var shown by mutableStateOf(true)
    var mode by mutableStateOf(BarMode.AUTO_HIDE)
    var portrait by mutableStateOf(true)
    /**
     * Starts at zero and is raised by countTouches.
     */
    var touches by mutableStateOf(0)
    var name by mutableStateOf("")
    var subtitle by mutableStateOf("")
    var sound by mutableStateOf(true)
    /**
     * The sound, power and keyboard keys start hidden until set true.
     */
    var soundKey by mutableStateOf(false)
    var powerKey by mutableStateOf(false)
    var keyboardKey by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    var device by mutableStateOf<Device?>(null)
    var model by mutableStateOf<RunningModel?>(null)
    /**
     * Null means no dialog is open; likewise null sheet means none is pulled up.
     */
    var dialog by mutableStateOf<RunningMenu.Id?>(null)
    var sheet by mutableStateOf<RunningSheets.Sheet?>(null)
    var syncStatus by mutableStateOf<String?>(null)
    var partnership by mutableStateOf(false)
}
