package com.rm.frond

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.rm.frond.shadows.ShadowPrintManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** E7: the running machine's Connections sheet, its ports reaching the core stand-in and a paired Frond on loopback. */
class PortsTest : AppTest() {
    @get:Rule val temp = TemporaryFolder()
    private var other: OtherFrond? = null

    @After override fun endEmulator() {
        super.endEmulator()
        listOf(IrLink, SerialLink).forEach { it.stop() }
        UsbLink.stop()
        BluetoothLink.stop()
        DebugLink.stop()
        other?.engine?.stop()
    }

    @Test fun infraredAndSerialCarryTypedBytesBothWaysWithAPairedFrond() {
        val other = pair()
        start("Tungsten E2")

        choose("Beam", "Other Frond")
        assertLog("irda: unix:")
        choose("Serial port", "Other Frond")
        assertLog("serial: unix:")
        // The other Frond's machine: its core's ends of the two ports are sockets here.
        val id = LinkStore.readIdentity(LinkStore.folder(app.filesDir))!!.hex
        val ir = other.core("ir-attach", id)
        val serial = other.core("serial-attach", id)
        waitFor("Serial: Other Frond, joined") { has("Serial: Other Frond, joined to ", true) }
        // Typed on this machine, out of both ports to the other machine…
        running.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H))
        assertEquals("h", ir.read(1))
        assertEquals("h", serial.read(1))
        // …and back from it into this machine's core.
        ir.write("ir!")
        serial.write("serial!")
        assertLog("irda: received 3 bytes: ir!", "serial: received 7 bytes: serial!")
        // The serial choice made again, as a retry is, ends joined and carries bytes.
        val before = log.readText().length
        choose("Serial port", "Other Frond")
        waitFor("the second serial-mode") { log.readText().indexOf("serial: unix:", before) >= 0 }
        waitFor("Serial: Other Frond, joined again") { has("Serial: Other Frond, joined to ", true) }
        running.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I))
        assertEquals("i", serial.read(1))
        serial.write("again!")
        assertLog("serial: received 6 bytes: again!")
        choose("Bluetooth", "Other Frond")
        assertLog("bluetooth: /")
        // The choices are the session's: started again, the machine attaches its ports at once.
        super.endEmulator()
        // On a phone the emulator's process ends with it, and the links' state with it.
        listOf(IrLink, SerialLink).forEach { it.stop() }
        BluetoothLink.stop()
        log.delete()
        resume()
        tap("Tungsten E2")
        openEmulator()
        assertLog("irda: unix:", "serial: unix:", "bluetooth: /")
        // Off detaches: the core closes its socket.
        choose("Beam", "Off")
        assertLog("irda: off")
    }

    @Test fun aPrintOnTheInfraredPrinterIsHeldPrintedSavedAndDiscarded() {
        start("Tungsten E2")
        choose("Beam", "Printer")
        assertLog("irda: printer")
        press(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I)
        // Once the printer has been idle a while, the print is fetched and held.
        held("Print received (2 bytes)")
        dialogButton("Print")
        // The print service took the job, wrote the pages and queued it; the held print goes.
        waitFor("the printed pages") { ShadowPrintManager.printed.size == 1 }
        val job = running.getSystemService(PrintManager::class.java)!!.printJobs.single()
        assertEquals(PrintJobInfo.STATE_QUEUED, job.info.state)
        assertEquals("Tungsten E2 print", job.info.label)
        assertEquals("%PDF", ShadowPrintManager.printed.single().readText().take(4))
        waitFor("the print to go") { !has("PRINTS") }

        // Text the soft keyboard commits, punctuation and all, is spooled as typed.
        val line = "ok: , . ; ' \" ? ! ( ) - / @"
        running.dispatchKeyEvent(KeyEvent(0, line, 0, 0))
        held("Print received (${line.length} bytes)")
        dialogButton("Save to file")
        val saved = File(app.cacheDir, "print.raw")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(running).peekNextStartedActivityForResult().intent.action)
        answer(saved)
        waitFor("the saved print") { saved.isFile && !has("PRINTS") }
        assertEquals(line, saved.readText())

        // Out of sight, a print is announced by a notice that brings the machine back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        emulator!!.pause().stop()
        running.control!!.request("key", "${KeyEvent.KEYCODE_A} down false false")
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the print notice") { notices.allNotifications.isNotEmpty() }
        val notice = notices.allNotifications.single()
        assertEquals("Print received", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1 bytes from the Infrared printer on the Tungsten E2", notice.extras.getString(Notification.EXTRA_TEXT))
        emulator!!.start().resume()
        held("Print received (1 bytes)")
        dialogButton("Discard")
        assertLog("ir-printer clear -> ok")
        waitFor("the discarded print") { !has("PRINTS") }
        assertTrue(notices.allNotifications.isEmpty())
    }

    @Test fun theUsbRelayWaitsForAPeerThatReachesTheCoreAndDialsAgainWhenAsked() {
        start("Tungsten E2")
        val port = freePort()
        relay("Wait for a peer", "$port")
        waitFor("the relay") { has("Waiting for a peer on port $port") }
        assertLog("usb: tcp:")
        Socket(InetAddress.getLoopbackAddress(), port).use { peer ->
            peer.soTimeout = 20_000
            peer.getOutputStream().write("sync".toByteArray())
            assertLog("usb: a peer connected on 127.0.0.1:", "usb: received 4 bytes: sync")
            waitFor("the peer") { has("Connected to 127.0.0.1") }
            press(KeyEvent.KEYCODE_H)
            assertEquals('h'.code, peer.getInputStream().read())
        }
        // The peer left: the relay waits for the next one.
        assertLog("usb: the peer left; listening again")
        waitFor("the relay") { has("Waiting for a peer on port $port") }
        // A host that isn't listening yet: the dial fails, and Connect again reaches it once it listens.
        val host = freePort()
        relay("Connect to an address", "127.0.0.1:$host")
        waitFor("the failed dial") { has("Couldn't connect to 127.0.0.1:$host.") && has("Connect again") }
        ServerSocket(host, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 20_000
            tap("Connect again")
            server.accept().use { peer ->
                peer.getOutputStream().write("again".toByteArray())
                assertLog("usb: received 5 bytes: again")
                waitFor("the host") { has("Connected to 127.0.0.1") }
            }
        }
        relay("Off", null)
        assertLog("usb: off")
        compose.onNode(hasText("HotSync") and hasClickAction()).performScrollTo().performClick()
        assertLog("hotsync -> ok")
    }

    @Test fun theDebuggerRelayListensOnTheSettingsPortAndReachesTheCore() {
        val port = freePort()
        tap("More"); tap("Settings")
        tap("gdb server")
        compose.onNode(hasSetTextAction()).performTextReplacement("$port")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        start("Tungsten E2")
        assertLog("gdb: listening on 127.0.0.1:")
        pick("Connections…")
        waitFor("the debugger row") { has("Waiting for gdb on port $port") }
        Socket(InetAddress.getLoopbackAddress(), port).use { gdb ->
            gdb.getOutputStream().write("+\$qSupported#37".toByteArray())
            assertLog("gdb: a peer connected on 127.0.0.1:", "gdb: received 15 bytes: +\$qSupported#37")
            waitFor("gdb") { has("gdb connected from 127.0.0.1") }
        }
    }

    @Test fun theDanasUsbPortTakesThePrinterThenTheWifiAdapter() {
        start("AlphaSmart Dana")
        pick("Connections…")
        tap("Printer")
        compose.onNode(hasText("Printer") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        idle()
        assertLog("printer attach on -> ok")
        waitFor("the printer") { has("Printer, 0 bytes received") }
        press(KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_ENTER)
        held("Print received (3 bytes)")
        dialogButton("Discard")
        assertLog("printer clear -> ok")
        waitFor("the discarded print") { !has("PRINTS") }
        tap("Printer")
        compose.onNode(hasText("Wi-Fi adapter") and hasAnyAncestor(isDialog())).performClick()
        idle()
        assertLog("usb-port wifi -> ok")
        waitFor("the adapter") { has("Wi-Fi adapter, Waiting for the Dana") }
    }

    /** Chooses [choice] in the USB HotSync relay's dialog, with [text] in its port or address field. */
    private fun relay(choice: String, text: String?) {
        if (!has("Beam")) pick("Connections…")
        tap("USB HotSync")
        compose.onNode(hasText(choice) and hasAnyAncestor(isDialog())).performClick()
        idle()
        text?.let { compose.onNode(hasSetTextAction()).performTextReplacement(it) }
        dialogButton("OK")
    }

    @Test fun aHeldPrintGrowsWithTheNextAndLeavingThePrinterAsksFirst() {
        start("Tungsten E2")
        choose("Beam", "Printer")
        press(KeyEvent.KEYCODE_A)
        waitFor("the held print") { has("Print received (1 bytes)") }
        press(KeyEvent.KEYCODE_B)
        waitFor("the print to grow") { has("Print received (2 bytes)") }
        choose("Beam", "Off")
        waitFor("the warning") { has("Discard the print?") }
        compose.onAllNodes(hasText("Cancel") and hasClickAction() and hasAnyAncestor(isDialog())).run { get(fetchSemanticsNodes().size - 1) }.performClick()
        dialogButton("Cancel")
        assertTrue(has("Print received (2 bytes)") && !log.readText().contains("irda: off"))
        choose("Beam", "Off")
        dialogButton("Discard")
        assertLog("irda: off")
        waitFor("the dropped print") { !has("PRINTS") }
        // The serial port's printers dock the same way, though no menu offers them.
        assertNull(SerialLink.apply(app, running.control!!, "printer", "Tungsten E2", "Tungsten E2"))
        press(KeyEvent.KEYCODE_C)
        waitFor("the serial printer's byte") { running.control!!.request("serial-printer", "status").message.startsWith("attached receiving bytes=1 ") }
    }

    @Test fun aRelayPortInUseIsRefusedAndTheCoreGoesBackOff() {
        start("Tungsten E2")
        ServerSocket(0).use { taken ->
            relay("Wait for a peer", "${taken.localPort}")
            waitFor("the alert") { has("Couldn't wait on port ${taken.localPort}. Another app may be using it.") }
            assertLog("usb-mode off -> ok")
            assertEquals(NetRelay.Phase.OFF, UsbLink.status.value.phase)
        }
    }

    /** The held print [title] in the Connections sheet, tapped: its choices open. */
    private fun held(title: String) {
        if (!has("Beam")) pick("Connections…")
        waitFor(title) { has(title) && has("PRINTS") }
        compose.onAllNodes(hasText(title) and hasClickAction() and !hasAnyAncestor(isPopup()))[0].performClick()
        idle()
    }

    @Test fun bluetoothServesThisFrondsRadioToItsMachineAndAPairedFrondsMachine() {
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        // The radio is this Frond's, chosen on both sides before the link comes up.
        val other = pair { pairedMenu("Bluetooth radio"); tap("This Frond's radio") }
        val id = LinkStore.readIdentity(LinkStore.folder(app.filesDir))!!.hex
        other.op("peer-radio", "id" to id, "radio" to "there")
        start("Tungsten E2")
        choose("Bluetooth", "This Frond")
        assertLog("bluetooth: /")
        waitFor("the radio") { has("Bluetooth: This Frond's radio", true) && BtLink.running() }
        // The other Frond's machine joins this Frond's radio over the link: what one machine sends, the other hears.
        val machine = other.core("bt-attach", id, listens = false).apply { write("") }
        waitFor("both machines on the radio") {
            ShadowLog.getLogsForTag("Frond").count { it.msg.startsWith("btvirt: controller") && it.msg.endsWith("joined") } == 2
        }
        press(KeyEvent.KEYCODE_H)
        assertEquals("h", machine.read(1))
        machine.write("bt!")
        assertLog("bluetooth: received 3 bytes: bt!")
        // The other Frond chosen instead: the engine listens anew, the machine's link closes and joins again on the radio.
        choose("Bluetooth", "Other Frond")
        assertLog("bluetooth: the link closed", "bluetooth: joined")
        press(KeyEvent.KEYCODE_J)
        assertEquals("j", machine.read(1))
        choose("Bluetooth", "Off")
        assertLog("bluetooth: off")
    }

    /** Pairs with a second Frond as the Connections page does: it asks, the code shown here is typed there. */
    private fun pair(then: () -> Unit = {}): OtherFrond {
        val me = freePort()
        loopback(LinkStore.folder(app.filesDir), me, Build.MODEL)
        val other = OtherFrond(temp.newFolder("other"), freePort()).also { other = it }
        tap("More"); tap("Device connections")
        pairWith(other, me)
        then()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        return other
    }

    /** Picks [choice] in the Connections sheet's dialog for [row]. */
    private fun choose(row: String, choice: String) {
        if (!has("Beam")) pick("Connections…")
        waitFor(row) { has(row) }
        tap(row)
        compose.onNode(hasText(choice) and hasAnyAncestor(isDialog())).performClick()
        dialogButton("OK")
    }

    /**
     * Attaches the other machine's port to this Frond [peer]; its core's end is the socket returned, on which
     * the other engine calls (infrared, serial) or which calls the engine (Bluetooth).
     */
    private fun OtherFrond.core(attach: String, peer: String, listens: Boolean = true): Port {
        val path = File(temp.root, "$attach.sock").path
        val server = if (listens) ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path)) else null
        op(attach, "machine" to "Bench", "device" to "Palm V", "link" to peer, "socket" to path)
        return Port(server, path)
    }

    /** The other core's end of a port: the other engine's newest connection to it, as its core takes one each time it joins. */
    private inner class Port(private val server: ServerSocketChannel?, private val path: String) {
        private var socket: SocketChannel? = null

        private fun socket(): SocketChannel? {
            server?.configureBlocking(false)
            val next = if (server != null) server.accept()
                else if (socket == null) runCatching { SocketChannel.open(UnixDomainSocketAddress.of(path)) }.getOrNull() else null
            next?.let { socket = it.apply { configureBlocking(false) } }
            return socket
        }

        fun read(n: Int): String {
            val buffer = ByteBuffer.allocate(n)
            waitFor("$n bytes at the other core") { socket()?.read(buffer); !buffer.hasRemaining() }
            return String(buffer.array())
        }

        fun write(text: String) {
            waitFor("the other engine and its core's socket") { socket() != null }
            socket!!.write(ByteBuffer.wrap(text.toByteArray()))
        }
    }
}
