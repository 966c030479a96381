/*
 * Robolectric tests that run a machine in its emulator activity, drive the Display sheet, the bar
 * and key, motion and battery input, and check each effect through the log lines that assertLog
 * and the log file show, or through the activity's own state. Each test sets up a machine, either
 * through addMachine or through the start helper below, and gets back the running FrondActivity.
 * The private helpers build the inputs. answerPermission replies to the activity's last permission
 * request, joystick builds a joystick move event, and host sends a sticky battery broadcast.
 */
package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.rm.frond.shadows.ShadowPhoneCamera
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** E6, E9: the Display sheet of a running machine, and its input and outputs, as the core stand-in sees them. */
class DisplayInputTest : AppTest(composeIdle = false) {
    /**
     * Each Display choice is expected as one log line holding the command and its reply. The
     * second line repeats fit=whole, so the whole display state is sent again when only the
     * smoothing changes.
     */
    @Test fun displaySettingsRotateAndTheMipsReadoutReachTheCore() {
        addMachine("Zire 72 · Work in progress", zire72())
        val arm = openEmulator()
        pick("Display…")
        tap("Size"); tap("Whole steps")
        assertLog("display fit=whole smooth=off -> ok")
        tap("Smooth pixels")
        // Turning on smoothing is expected to log a speed line as well as the display line.
        assertLog("display fit=whole smooth=on -> ok", "speed original -> ok")
        tap("Show MIPS")
        // The stand-in runs no guest code: the rate it reports is 0.
        waitFor("the readout") { mips(arm)?.let { it.visibility == View.VISIBLE && it.text == "0 MIPS" } == true }
        tap("Top bar"); tap("Own space")
        // The bar mode is checked on the live bar and in the session's stored settings, so the
        // choice has to reach both.
        assertEquals(BarMode.OWN_SPACE, arm.bar.mode)
        assertEquals(BarMode.OWN_SPACE, Sessions.forPath(app, arm.session)!!.settings.barMode)
        tap("Rotate")
        assertLog("rotate -> ok ok landscape")
        // The orientation request reaches the activity later, so this polls for it instead of
        // asserting at once.
        waitFor("the landscape screen") { arm.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        // After rotating, the sheet has closed and the activity is still running.
        assertTrue(arm.bar.sheet == null && !arm.isFinishing)
    }

    @Test fun cameraAndMicrophoneGoThroughTheirPermissionsAndThePicker() {
        // The camera shadow is installed before the machine starts.
        ShadowPhoneCamera.install()
        val arm = start(Device.byId("palm-zire-72")!!, zire72())
        pick("Display…")
        // Opening the sheet queries both devices: the camera starts on its pattern and the
        // microphone starts off.
        assertLog("camera-state -> ok ok pattern", "microphone-state -> ok ok off")
        tap("Camera"); tap("Phone camera")
        answerPermission(arm, false)
        waitFor("the refusal") { has("Permission denied") }
        // A file that isn't a picture leaves the pattern, saying why; a picture goes to the frame file.
        tap("Camera"); tap("Picture…")
        // The file has a .png name but holds plain text, so reading it as a picture fails.
        answer(write("notes.png", "notes".toByteArray()))
        waitFor("the failure") { has("Couldn't read the picture.") }
        tap("Camera"); tap("Picture…")
        answer(photo())
        assertLog("camera: frame 2,", "camera frames -> ok ok frames")
        waitFor("the picture") { has("Picture") }
        // Granted, the phone's camera writes frames of the size phoneSize picks while the clock runs, until the pattern.
        tap("Camera"); tap("Phone camera")
        answerPermission(arm, true)
        waitFor("the phone camera") { has("Phone camera") && log.readText().contains("800x600 format 3") }
        // Advancing the main looper by 500 ms gives the phone camera time to deliver more frames,
        // and the wait below counts for more than one 800x600 frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor("more frames") { log.readLines().count { it.endsWith("800x600 format 3") } > 1 }
        tap("Camera"); tap("Test pattern")
        assertLog("camera pattern -> ok ok pattern")
        // Reads the Int at byte offset 16 of camera.frames. If the value is the same before and
        // after more looper time and real time, no frame was written once the pattern was chosen.
        val sequence = { RandomAccessFile(File(app.filesDir, "camera.frames"), "r").use { it.seek(16); it.readInt() } }
        val stopped = sequence()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The real sleep gives threads outside the main looper time to run too.
        Thread.sleep(300)
        assertEquals(stopped, sequence())
        tap("Microphone")
        answerPermission(arm, false)
        waitFor("the refusal") { has("Permission denied") }
        tap("Microphone")
        answerPermission(arm, true)
        assertLog("microphone on -> ok ok on", "microphone-state -> ok ok on")
        // The menu model's microphone value is expected to read "On" once the permission is
        // granted.
        waitFor("the microphone on") { RunningMenu.microphoneValue(arm.menuModel!!.microphone) == "On" }
    }

    @Test fun speedAndContrastOfA68kMachine() {
        start(Device.byId("palm-iii")!!, write("palm3.rom", rom68k(0x100000, 3)))
        pick("Display…")
        // Takes the first node with a progress action as the contrast slider and sets it to 70.
        // The 68k display line then carries contrast=70, which the Zire 72's display lines in the
        // first test don't carry.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        assertLog("display fit=fit smooth=off contrast=70 -> ok")
        tap("Speed"); tap("Uncapped")
        assertLog("speed uncapped -> ok")
    }

    @Test fun buttonsKeysAndTextReachTheCore() {
        val zire = Device.byId("palm-zire-72")!!
        // This machine's own controller map sends B to the fourth application button.
        ControllerMap.save(app, zire, ControllerMap.defaults(zire).assign(PalmButton.APP4, KeyEvent.KEYCODE_BUTTON_B))
        // The session's recordKey is volume-down, so the volume-down press below is expected to
        // send scancode 62.
        val arm = start(zire, zire72(), MachineSettings.defaults(zire).copy(recordKey = "volume-down"))
        // Each press is expected to log a down and then an up for its scancode.
        press(KeyEvent.KEYCODE_BUTTON_A)
        press(KeyEvent.KEYCODE_BUTTON_B)
        assertLog("button: scancode 119 down", "button: scancode 119 up", "button: scancode 61 down", "button: scancode 61 up")
        // Start is Home, which the Zire 72 has no key for: it is tapped on the screen instead.
        press(KeyEvent.KEYCODE_BUTTON_START)
        assertLog("replay: 0 pen-down 23 352")
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertLog("button: scancode 62 down", "button: scancode 62 up")
        // The hat presses the D-pad's keys.
        arm.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_HAT_Y to -1f))
        // A second event with no axes set puts the hat back at 0, which produces the up.
        arm.dispatchGenericMotionEvent(joystick())
        assertLog("button: scancode 82 down", "button: scancode 82 up")
        // The bar's Power button logs a key number rather than a scancode.
        bar("Power")
        assertLog("button: key 27 down", "button: key 27 up")
        // This KeyEvent carries the string "Hi 5". The core is expected to type it as one key down
        // and up per character, from key 36 first to the up of key 12 last.
        arm.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), "Hi 5", KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        assertLog("key 36 down true false -> ok ok typed", "key 37 up false false", "key 62 down", "key 12 up false false")
    }

    @Test fun zodiacPadAndTheHostBattery() {
        val zodiac = Device.byId("tapwave-zodiac-2")!!
        // The sticky broadcast is sent before the machine starts, so a machine in HOST battery
        // mode reads 40%, charging, from the start.
        host(40, plugged = true)
        val arm = start(zodiac, write("zodiac.rom", nor(8_192_000, 1416656758, 1297625441, 0, 0x20000)),
            MachineSettings.defaults(zodiac).copy(batteryMode = BatteryMode.HOST))
        assertLog("battery host 40 charging -> ok")
        host(35, plugged = false)
        assertLog("battery host 35 battery -> ok")
        press(KeyEvent.KEYCODE_BUTTON_A)
        // AXIS_X 0.5 is logged as 16383, which is 0.5 times 32767 (16383.5) with the fraction
        // dropped. A full right trigger is logged as button 10 down. Motion events log pad 7, the
        // device id that joystick gives them, while the key press above logs pad -1.
        arm.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_X to 0.5f, MotionEvent.AXIS_RTRIGGER to 1f))
        assertLog("pad -1: button 0 down", "pad -1: button 0 up", "pad 7: axis 0 = 16383", "pad 7: button 10 down")
    }

    /** A machine of [device] whose firmware is in place, started from its row on the home page. */
    private fun start(device: Device, firmware: File, settings: MachineSettings = MachineSettings.defaults(device)): FrondActivity {
        // Copies the firmware over the device's NOR path, making the folder first and overwriting
        // any file already there.
        Firmware.nor(app, device).apply { parentFile!!.mkdirs(); firmware.copyTo(this, true) }
        Sessions.create(app, device, "My machine", settings)
        // Taking the scenario down to CREATED and back to RESUMED makes home resume, and the wait
        // below checks that the new session's row shows.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the machine") { has("My machine") }
        tap("My machine")
        return openEmulator()
    }

    /** Answers the permission request [arm] started last. */
    private fun answerPermission(arm: FrondActivity, grant: Boolean) {
        // Reads the permission names from the request the activity started. When granting, it
        // grants them in the shadow app first, so the permission checks then agree with the
        // result. Results are 0 for granted and -1 for denied, one per name, as PackageManager's
        // PERMISSION_GRANTED and PERMISSION_DENIED define them.
        val request = shadowOf(arm).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PERMISSIONS)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        shadowOf(arm).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(PERMISSIONS, names).putExtra(RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
        idle()
    }

    /**
     * Builds a one-pointer ACTION_MOVE from SOURCE_JOYSTICK with device id 7. Any axis not given
     * is 0, so joystick() with no pairs is the release event.
     */
    private fun joystick(vararg axes: Pair<Int, Float>): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply { axes.forEach { (axis, value) -> setAxisValue(axis, value) } }
        val pointer = MotionEvent.PointerProperties().apply { id = 0 }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 7, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
    }

    /** The host's battery as Android announces it. */
    private fun host(level: Int, plugged: Boolean) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_USB else 0))

    /**
     * A depth-first search from the decor view that returns the first TextView it finds. The test
     * reads this view as the MIPS readout.
     */
    private fun mips(arm: FrondActivity): TextView? {
        fun find(v: View): TextView? = v as? TextView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(arm.window.decorView)
    }

    /**
     * A 32x24 ARGB PNG, a readable picture, unlike notes.png.
     */
    private fun photo() = File(app.cacheDir, "photo.png").apply {
        outputStream().use { android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        /**
         * These are the extra keys of the RequestMultiplePermissions activity result contract, for
         * the names asked and the results given back.
         */
        const val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
