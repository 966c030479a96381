package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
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
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** E6, E9: the Display sheet of a running machine, and its input and outputs, as the core stand-in sees them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplayInputTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application
    private val log get() = File(app.filesDir, "core.log")
    private var emulator: ActivityController<out FrondActivity>? = null

    @After fun endEmulator() {
        emulator?.let { if (!it.get().isDestroyed) { it.get().finish(); it.pause().stop().destroy() } }
        waitFor("the core to stop") { FrondActivity.running == null && (!log.isFile || log.readText().contains("core stopped")) }
    }

    @Test fun displaySettingsRotateAndTheMipsReadoutReachTheCore() {
        tap("Add machine")
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        compose.onNode(hasText("Zire 72", substring = true) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        tap("Import firmware"); tap("Choose")
        answer(shadowOf(compose.activity), Intent().setData(Uri.fromFile(zire72())))
        waitFor("the image") { has("zire72.bin") }
        tap("Import"); waitFor("Add") { has("Add") }; tap("Add")
        val arm = openEmulator()
        display()
        tap("Size"); tap("Whole steps")
        assertLog("display fit=whole smooth=off -> ok")
        tap("Smooth pixels")
        assertLog("display fit=whole smooth=on -> ok", "speed original -> ok")
        tap("Show MIPS")
        // The stand-in runs no guest code: the rate it reports is 0.
        waitFor("the readout") { mips(arm)?.let { it.visibility == View.VISIBLE && it.text == "0 MIPS" } == true }
        tap("Top bar"); tap("Own space")
        assertEquals(BarMode.OWN_SPACE, arm.bar.mode)
        assertEquals(BarMode.OWN_SPACE, Sessions.forPath(app, arm.session)!!.settings.barMode)
        tap("Rotate")
        assertLog("rotate -> ok ok landscape")
        waitFor("the landscape screen") { arm.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        assertTrue(arm.bar.sheet == null && !arm.isFinishing)
    }

    @Test fun cameraAndMicrophoneGoThroughTheirPermissionsAndThePicker() {
        val arm = start(Device.byId("palm-zire-72")!!, zire72())
        display()
        assertLog("camera-state -> ok ok pattern", "microphone-state -> ok ok off")
        tap("Camera"); tap("Phone camera")
        answerPermission(arm, false)
        waitFor("the refusal") { has("Permission denied") }
        // A file that isn't a picture leaves the pattern, saying why; a picture goes to the frame file.
        tap("Camera"); tap("Picture…")
        answer(shadowOf(arm), Intent().setData(Uri.fromFile(File(app.cacheDir, "notes.png").apply { writeText("notes") })))
        waitFor("the failure") { has("Couldn't read the picture.") }
        tap("Camera"); tap("Picture…")
        answer(shadowOf(arm), Intent().setData(Uri.fromFile(photo())))
        assertLog("camera: frame 2,", "camera frames -> ok ok frames")
        waitFor("the picture") { has("Picture") }
        tap("Microphone")
        answerPermission(arm, false)
        waitFor("the refusal") { has("Permission denied") }
        tap("Microphone")
        answerPermission(arm, true)
        assertLog("microphone on -> ok ok on", "microphone-state -> ok ok on")
        waitFor("the microphone on") { RunningMenu.microphoneValue(arm.menuModel!!.microphone) == "On" }
    }

    @Test fun speedAndContrastOfA68kMachine() {
        val rom = ByteArray(0x100000).also {
            ByteBuffer.wrap(it).putInt(4, 0x10C00100).putInt(8, 0xFEEDBEEF.toInt()).putShort(12, 3).putShort(14, 0x20).putInt(0x6C, it.size)
            "PalmCard\u0000".toByteArray().copyInto(it, 16)
        }
        start(Device.byId("palm-iii")!!, write("palm3.rom", rom))
        display()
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
        val arm = start(zire, zire72(), MachineSettings.defaults(zire).copy(recordKey = "volume-down"))
        press(arm, KeyEvent.KEYCODE_BUTTON_A)
        press(arm, KeyEvent.KEYCODE_BUTTON_B)
        assertLog("button: scancode 119 down", "button: scancode 119 up", "button: scancode 61 down", "button: scancode 61 up")
        // Start is Home, which the Zire 72 has no key for: it is tapped on the screen instead.
        press(arm, KeyEvent.KEYCODE_BUTTON_START)
        assertLog("replay: 0 pen-down 23 352")
        press(arm, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertLog("button: scancode 62 down", "button: scancode 62 up")
        // The hat presses the D-pad's keys.
        arm.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_HAT_Y to -1f))
        arm.dispatchGenericMotionEvent(joystick())
        assertLog("button: scancode 82 down", "button: scancode 82 up")
        bar("Power")
        assertLog("button: key 27 down", "button: key 27 up")
        arm.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), "Hi 5", KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        assertLog("key 36 down true false -> ok ok typed", "key 37 up false false", "key 62 down", "key 12 up false false")
    }

    @Test fun zodiacPadAndTheHostBattery() {
        val zodiac = Device.byId("tapwave-zodiac-2")!!
        host(40, plugged = true)
        val rom = ByteArray(8_192_000).also { card(it, 0, 1416656758, 1297625441); card(it, 0x20000, 1416656758, 1297625441, it.size - 0x20000) }
        val arm = start(zodiac, write("zodiac.rom", rom), MachineSettings.defaults(zodiac).copy(batteryMode = BatteryMode.HOST))
        assertLog("battery host 40 charging -> ok")
        host(35, plugged = false)
        assertLog("battery host 35 battery -> ok")
        press(arm, KeyEvent.KEYCODE_BUTTON_A)
        arm.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_X to 0.5f, MotionEvent.AXIS_RTRIGGER to 1f))
        assertLog("pad -1: button 0 down", "pad -1: button 0 up", "pad 7: axis 0 = 16383", "pad 7: button 10 down")
    }

    /** A machine of [device] whose firmware is in place, started from its row on the home page. */
    private fun start(device: Device, firmware: File, settings: MachineSettings = MachineSettings.defaults(device)): FrondActivity {
        Firmware.nor(app, device).apply { parentFile!!.mkdirs(); firmware.copyTo(this, true) }
        Sessions.create(app, device, "My machine", settings)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the machine") { has("My machine") }
        tap("My machine")
        return openEmulator()
    }

    private fun openEmulator(): FrondActivity {
        val started = shadowOf(app).nextStartedActivity
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        emulator = Robolectric.buildActivity(Emulators.activity(Device.byId(started.getStringExtra("device")!!)!!), started).setup()
        assertLog("control: connected")
        return emulator!!.get()
    }

    private fun display() {
        bar("More"); tap("Display…")
    }

    /** Answers the picker or permission request the activity started last with [data]. */
    private fun answer(shadow: org.robolectric.shadows.ShadowActivity, data: Intent) {
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun answerPermission(arm: FrondActivity, grant: Boolean) {
        val names = shadowOf(arm).peekNextStartedActivityForResult().intent.getStringArrayExtra(PERMISSIONS)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        answer(shadowOf(arm), Intent().putExtra(PERMISSIONS, names).putExtra(RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
    }

    private fun press(arm: FrondActivity, code: Int) {
        arm.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        arm.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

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

    private fun mips(arm: FrondActivity): TextView? {
        fun find(v: View): TextView? = v as? TextView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(arm.window.decorView)
    }

    private fun bar(description: String) {
        compose.onNode(hasContentDescription(description), true).performClick()
        idle()
    }

    /** Taps [text], scrolled into sight first as a user would. */
    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true)[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
        idle()
    }

    private fun has(text: String) =
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true).fetchSemanticsNodes().isNotEmpty()

    private fun assertLog(vararg lines: String) =
        lines.forEach { line -> waitFor("core.log: $line") { log.isFile && log.readText().contains(line) } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("waited for $what" + (if (log.isFile) log.readText() else ""), System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun write(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** A NOR card header: the magic at +8, the ids at +0x80 and the size at +108 (little-endian), "PalmCard" at +16. */
    private fun card(b: ByteArray, at: Int, company: Int, hal: Int, size: Int = 0) {
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(at + 8, 0xFEEDBEEF.toInt()).putInt(at + 0x80, company)
            .putInt(at + 0x84, hal).putInt(at + 108, size)
        "PalmCard\u0000".toByteArray().copyInto(b, at + 16)
    }

    private fun zire72() = write("zire72.bin", ByteArray(14_942_208).also {
        card(it, 0, 1348562029, 1633302322); card(it, 0x20000, 1348562029, 1633302322, it.size - 0x20000)
    })

    private fun photo() = File(app.cacheDir, "photo.png").apply {
        outputStream().use { android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
