package com.rm.frond

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The home page's compose rule, its compositions' coroutines queued on the main thread as on a phone, run when it idles. */
@OptIn(ExperimentalTestApi::class)
fun homeRule() = StandardTestDispatcher().let { effects ->
    Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
    createAndroidComposeRule<HomeActivity>(effects)
}

/**
 * Drives the app from its home page as a user does, and the emulator it starts, on the core stand-in.
 * With [composeIdle], idle() also lets the compositions settle (their clock moving), not only the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest(private val composeIdle: Boolean = true) {
    @get:Rule val compose = homeRule()
    val app get() = compose.activity.application
    val log get() = File(app.filesDir, "core.log")
    var emulator: ActivityController<out FrondActivity>? = null
    val running get() = emulator!!.get()

    @After open fun endEmulator() {
        val e = emulator ?: return
        if (!e.get().isDestroyed) { e.get().finish(); e.pause().stop().destroy() }
        waitFor("the core to stop") { FrondActivity.running == null && (!log.isFile || stopped()) }
    }

    fun stopped() = log.readText().let { it.contains("core stopped") || it.contains("core ended") }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        if (composeIdle) compose.waitForIdle()
    }

    /** One turn of waitFor's wait. */
    open fun step() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's threads and the core work until [done], as the screen would wait. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited for $what; on the screen: ${texts()}; the log ends:\n" +
                (if (log.isFile) log.readLines().takeLast(12).joinToString("\n") else ""))
            step()
            Thread.sleep(20)
        }
        idle()
    }

    fun waitFor(text: String) = waitFor(text) { has(text) }

    /** Waits, the compositions' clock running, until one of [texts] shows and no copy runs. */
    fun see(vararg texts: String, substring: Boolean = false) =
        compose.waitUntil(60_000) { texts.any { has(it, substring) } && !has("Copying") && !HomeWork.copying }

    fun assertLog(vararg lines: String) =
        lines.forEach { line -> waitFor("core.log: $line") { log.isFile && log.readText().contains(line) } }

    private fun nodes(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), true)

    fun has(text: String, substring: Boolean = false) = nodes(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun texts() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
    }

    /** Taps the [index]th (from the end if negative) of what reads [text] once it shows, scrolled into sight first. */
    open fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val all = nodes(text)
        all[if (index < 0) all.fetchSemanticsNodes().size + index else index].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
        idle()
    }

    fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    fun dialogButton(text: String) {
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        idle()
    }

    /** Answers the open document picker with [files] (several as ClipData); the app's starts of its own screens are passed over. */
    fun answer(vararg files: File) {
        val shadow = shadowOf(emulator?.get() ?: compose.activity)
        waitFor("the picker") {
            shadow.peekNextStartedActivityForResult()?.takeIf { it.intent.component != null }?.let { shadow.nextStartedActivityForResult }
            shadow.peekNextStartedActivityForResult() != null
        }
        val data = if (files.size == 1) Intent().setData(Uri.fromFile(files[0])) else Intent().apply {
            clipData = ClipData.newRawUri(null, Uri.fromFile(files[0])).also { clip ->
                files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            }
        }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    /** Home's ⋮ → the firmware page. */
    fun openPage() {
        tap("More"); tap("SpiceMachine setup")
    }

    fun chooseDevice(label: String) {
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        menuItem(label).performScrollTo().performClick()
    }

    /** The firmware page's [index]th Choose answered with [file]; waits until its name (or one of [shows]) shows. */
    fun chooseFile(file: File, vararg shows: String, index: Int = 0) {
        tap("Choose", index); answer(file)
        see(*shows.ifEmpty { arrayOf(file.name) })
    }

    fun importAndClose(shows: String = "Add machine") {
        tap("Import"); see(shows)
    }

    /** Adds a machine of [label] (else the device the editor offers) from the home page, importing [firmware] first if given. */
    fun addMachine(label: String?, vararg firmware: File) {
        tap("Add machine")
        label?.let { chooseDevice(it) }
        if (firmware.isNotEmpty()) {
            tap("Import firmware")
            firmware.forEachIndexed { i, file -> chooseFile(file, index = i) }
            importAndClose("Add")
        }
        tap("Add")
    }

    /** The emulator's start the home page asked for: of [type], for [device], its NOR in place. */
    fun started(type: Class<*> = FrondActivity::class.java, device: String? = null): Intent = shadowOf(app).nextStartedActivity.also {
        assertEquals(type.name, it.component?.className)
        device?.let { d -> assertEquals(d, it.getStringExtra("device")) }
        assertTrue(File(it.getStringExtra("nor")!!).isFile)
    }

    /** Coming back to the home page: it reads the machines and firmware again. */
    fun resume() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        idle()
    }

    /** Adds a machine of [label] from the home page, its firmware put in place unless it is there, and brings up its emulator. */
    fun start(label: String): FrondActivity {
        Device.entries.first { it.listLabel == label }.let { if (!Firmware.folder(app, it).exists()) firmware(it) }
        resume()
        addMachine(label)
        return openEmulator()
    }

    /** The firmware files Firmware.ready takes, written where an import puts them: blank but for the card headers the device is told by. */
    fun firmware(d: Device) {
        val folder = Firmware.folder(app, d).apply { mkdirs() }
        if (d.nandRequired) sized("nand.bin", d.nandSize, folder)
        val cards = when (d.norLayout) { 1 -> intArrayOf(d.headerOffset.toInt()); 2 -> intArrayOf(0, d.bigCardOffset.toInt()); else -> intArrayOf() }
        File(folder, "nor.bin").writeBytes(if (d.runs68k) rom68k(d.norSize.toInt(), 5, d.companyId.toInt(), d.halId.toInt())
            else nor(d.norSize.toInt(), d.companyId.toInt(), d.halId.toInt(), *cards))
    }

    /** Brings up the emulator activity the home page started, as Android would, with home behind it. */
    fun openEmulator(connects: Boolean = true): FrondActivity {
        val started = shadowOf(app).nextStartedActivity
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        @Suppress("UNCHECKED_CAST")
        emulator = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<out FrondActivity>, started).setup()
        if (connects) assertLog("control: connected")
        return running
    }

    /** The bar's Back: the emulator saves and ends, and home comes back. */
    fun leaveEmulator() {
        val controller = emulator!!
        if (!controller.get().isFinishing) bar("Back")
        waitFor("the emulator to finish") { controller.get().isFinishing }
        controller.pause().stop().destroy()
        emulator = null
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the core to stop") { FrondActivity.running == null && stopped() }
    }

    /** Taps the bar's [button], bringing the bar back first when it has hidden itself. */
    fun bar(button: String) {
        if (!has(button)) tap("Show bar")
        compose.onNode(hasContentDescription(button), true).performClick()
        idle()
    }

    fun openMenu() {
        if (!has("Hard reset…")) bar("More")
    }

    fun row(label: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isPopup()))

    /** Taps [label] in the running machine's menu. */
    fun pick(label: String) {
        openMenu()
        row(label).performScrollTo().performClick()
        compose.waitForIdle()
        idle()
    }

    /** Presses [keys] on the machine's screen. */
    fun press(vararg keys: Int) = keys.forEach {
        running.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        running.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /** Picks [item] in the Connections page's paired row's menu (below the page's own), tapped again until the row has settled. */
    fun pairedMenu(item: String) {
        val more = compose.onAllNodes(hasContentDescription("More"))
        waitFor("the paired row's menu") {
            more[more.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index].performClick()
            idle()
            has(item)
        }
        menuItem(item).performClick()
        idle()
    }

    /** The [other] Frond dials this one at [port]; its code, read off the request dialog here, is typed there. */
    fun pairWith(other: OtherFrond, port: Int) {
        other.op("pair", "address" to "127.0.0.1:$port")
        see("wants to pair. Code ", substring = true)
        val text = compose.onAllNodes(hasText("wants to pair", true), true).fetchSemanticsNodes().first().config[SemanticsProperties.Text]
        other.op("pair-code", "code" to text.joinToString().substringAfter("Code ").filter(Char::isDigit))
        see("Paired with Other Frond")
    }
}

private val cache get() = ApplicationProvider.getApplicationContext<Context>().cacheDir

/** A file of [bytes] in the app's cache. */
fun write(name: String, bytes: ByteArray) = File(cache, name).apply { writeBytes(bytes) }

/** A file of [size] zero bytes in [dir], the app's cache unless given. */
fun sized(name: String, size: Long, dir: File = cache) = File(dir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

/** A NOR of [size] bytes with a card header at each of [cards], little-endian: the magic, "PalmCard", the card's size to the end, the ids. */
fun nor(size: Int, company: Int, hal: Int, vararg cards: Int) = ByteArray(size).also {
    for (at in cards) {
        ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(at + 8, 0xFEEDBEEF.toInt()).putInt(at + 108, size - at)
            .putInt(at + 0x80, company).putInt(at + 0x84, hal)
        "PalmCard\u0000".toByteArray().copyInto(it, at + 16)
    }
}

/**
 * A 68k ROM of [size] bytes, big-endian: an EZ card of [version] (entry, magic, version, flags, "PalmCard", card size)
 * filling it, or from version 5 a small card and a big one at 0x8000 with these ids ([home]: the home pointer to it).
 */
fun rom68k(size: Int, version: Int, company: Int = 0, hal: Int = 0, home: Boolean = false) = ByteArray(size).also {
    val b = ByteBuffer.wrap(it)
    val v5 = version >= 5
    for ((at, cardSize) in if (v5) listOf(0 to 0x8000, 0x8000 to size - 0x8000) else listOf(0 to size)) {
        b.putInt(at + 4, (if (v5) 0x10000100 else 0x10C00100) + at).putInt(at + 8, 0xFEEDBEEF.toInt()).putShort(at + 12, version.toShort())
            .putShort(at + 14, (if (v5) 0x40 else 0x20).toShort()).putInt(at + 0x6C, cardSize).putInt(at + 0x7E, company).putInt(at + 0x82, hal)
        "PalmCard\u0000".toByteArray().copyInto(it, at + 16)
    }
    if (home) b.putInt(0x68, 0x10008000)
}

/** A Tungsten E2 NOR: 8 MiB, its card header at 0x20000 with the E2's ids. */
fun e2Nor() = write("e2-nor.bin", nor(8 shl 20, 1348562029, 1752395890, 0x20000))

/** A Zire 72 NOR: a small card at 0 and a big card at 0x20000 running to the end. */
fun zire72(size: Int = 14_942_208) = write("zire72.bin", nor(size, 1348562029, 1633302322, 0, 0x20000))

/** A "B000FF" Device Emulator image: its header, one record (address, length, byte sum off by [sumOff], data) and the end record. */
fun mdeImage(sumOff: Int = 0): ByteArray {
    val data = ByteArray(1024) { 0xEA.toByte() }
    val image = ByteBuffer.allocate(15 + 12 + data.size + 12).order(ByteOrder.LITTLE_ENDIAN)
    image.put("B000FF\n".toByteArray()).putInt(0x80001000.toInt()).putInt(data.size)
    image.putInt(0x80001000.toInt()).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF } + sumOff).put(data)
    image.putInt(0).putInt(0x80001000.toInt()).putInt(0)
    return image.array()
}

fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** What every run and test does before an engine starts: discovery on loopback, a port of its own. */
fun loopback(folder: File, port: Int, name: String) {
    if (LinkStore.readIdentity(folder) == null) LinkStore(folder).run { assertNull(open(name)); close() }
    val file = File(folder, "identity.json")
    LinkStore.writePrivate(file, JSONObject(file.readText()).put("discovery", "127.255.255.255").put("port", port))
}

/** A second Frond: its own store and engine on loopback, driven through the engine's client ops as the app does. */
class OtherFrond(dir: File, val port: Int) : LinkEngine.Client {
    val events = CopyOnWriteArrayList<JSONObject>()
    val store = LinkStore(dir)
    val engine = LinkEngine(store, object : LinkEngine.Host { override val discoveryPort = 5035 })

    init {
        loopback(dir, port, "Other Frond")
        assertNull(store.open("Other Frond"))
        assertNull(engine.start())
        engine.connect(this)
        op("watch")
    }

    override fun send(event: JSONObject) { events.add(event) }

    fun op(name: String, vararg values: Pair<String, String>) =
        engine.handle(this, JSONObject().put("op", name).apply { values.forEach { put(it.first, it.second) } })
}
