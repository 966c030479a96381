/*
 * Each test opens the page through the home menu, acts on it through Compose nodes, then checks
 * the app's LinkStore files and the events the second engine reports. That engine is in `other`,
 * rebuilt for every test in a fresh temporary folder. `next` takes an event off its queue, so a
 * later call for the same type waits for a newer event. `waitState` only looks for a matching
 * state event and leaves the queue alone. `stop` shuts the second engine and waits until the app's
 * engine has let go of its local socket.
 */
package com.rm.frond

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The Connections page (L1–L3), driven from HomeActivity as a user goes, against a second link engine
 * ("Other Frond", its own folder and port) on this machine's loopback: discovery on 127.255.255.255,
 * pairing and links over 127.0.0.1.
 */
class ConnectionsTest : AppTest() {
    @get:Rule val temp = TemporaryFolder()
    private val folder get() = LinkStore.folder(compose.activity.filesDir)
    /**
     * The app's port is chosen once per test instance, so the setup, `pairFromOther` and the
     * incoming-request test all use the same value.
     */
    private val appPort = freePort()
    private lateinit var other: OtherFrond

    @Before fun twoFronds() {
        // Under Robolectric, Build.MODEL is the name the rename test expects to see for this Frond
        // before it is changed.
        loopback(folder, appPort, Build.MODEL)
        other = OtherFrond(temp.newFolder("other"), freePort())
    }

    @After fun stop() {
        other.engine.stop()
        // The app's engine stops with its last user, once the page closes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Both conditions are needed: `hosted()` clearing alone does not show that the local
        // socket has closed, and a socket still listening would carry into the next test.
        compose.waitUntil(10_000) { Links.hosted() == null && !listening() }
    }

    @Test fun thisFrondIsRenamedAndTheOtherIsNearby() {
        open()
        see("This Frond: robolectric")
        tap("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Desk")
        dialogButton("OK")
        see("This Frond: Desk")
        val saved = JSONObject(File(folder, "identity.json").readText())
        assertEquals("Desk", saved.getString("name"))
        // The discovery address saved is the loopback broadcast that the setup gave the app.
        assertEquals("127.255.255.255", saved.getString("discovery"))
        see("Other Frond")
        see("127.0.0.1")
    }

    @Test fun pairByAddressWithTheOthersCodeThenConnected() {
        open()
        tap("More")
        compose.onNode(hasText("Add by address") and hasAnyAncestor(isPopup())).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:${other.port}")
        dialogButton("Pair")
        see("Enter the code shown on Other Frond")
        // The code comes from the other engine's own pair-request event, which stands for reading
        // it off the other Frond's screen.
        val code = other.next("pair-request").getString("code")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        dialogButton("Pair")
        see("Paired with Other Frond")
        assertEquals("paired", other.next("pair-request-end").getString("result"))
        see("Other Frond")
        // The peer is saved under the address exactly as it was typed, port included.
        assertEquals("127.0.0.1:${other.port}", LinkStore.readPeers(folder).single().address)
        connectedBothWays()
    }

    @Test fun incomingRequestShowsTheCodeDismissedThenPaired() {
        open()
        see("No connections.")
        other.op("pair", "address" to "127.0.0.1:$appPort")
        // The code differs on each run, so only the text before it is matched.
        see("Other Frond wants to pair. Code ", substring = true)
        dialogButton("Cancel")
        compose.waitUntil(10_000) { !has("wants to pair", true) }
        pairFromOther()
        assertEquals("Other Frond", LinkStore.readPeers(folder).single().name)
    }

    @Test fun pairedMenuRenamesReaddressesPicksTheRadioAndForgets() {
        open()
        pairFromOther()
        connectedBothWays()
        pairedMenu("Rename…")
        compose.onNode(hasSetTextAction()).performTextReplacement("Bench")
        dialogButton("OK")
        see("Bench")
        pairedMenu("Address…")
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:${other.port}")
        dialogButton("OK")
        compose.waitUntil(10_000) { LinkStore.readPeers(folder).single().address == "127.0.0.1:${other.port}" }
        // Until one is picked, the lower id holds the radio; picking the other side tells the other Frond.
        val here = LinkStore.readIdentity(folder)!!.hex < other.store.identity.hex
        pairedMenu("Bluetooth radio")
        tap(if (here) "Bench's radio" else "This Frond's radio")
        // Worked case: if this Frond's id is lower, `here` is true and it holds the radio, so the
        // test taps Bench's radio. The saved peer must then no longer say "here", and the other
        // engine must report "here" for itself.
        compose.waitUntil(10_000) { LinkStore.readPeers(folder).single().let { it.bluetoothRadioAt > 0 && (it.bluetoothRadio == "here") != here } }
        other.waitState { it.optString("bluetoothRadio") == if (here) "here" else "there" }
        pairedMenu("Forget")
        dialogButton("Forget")
        see("No connections.")
        assertTrue(LinkStore.readPeers(folder).isEmpty())
        // The other end keeps dialing for its attach and hears it is no longer paired here.
        other.waitState { it.optBoolean("forgotten") }
    }

    @Test fun aWrongCodeForANearbyFrondIsRefusedAndCancelClosesThePairing() {
        open()
        see("Other Frond")
        // The nearby row's own Pair button.
        compose.onAllNodes(hasText("Pair") and hasClickAction())[0].performClick()
        // Digits only are kept, so any separators in the shown code drop out.
        val code = other.next("pair-request").getString("code").filter(Char::isDigit)
        // Each digit is raised by one, wrapping 9 to 0, so "1290" becomes "2301" and no digit
        // matches.
        val wrong = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        see("Enter the code shown on Other Frond")
        compose.onNode(hasSetTextAction()).performTextReplacement(wrong)
        dialogButton("Pair")
        see("Wrong code")
        val update = other.next("pair-request-update")
        assertEquals("wrongcode", update.getString("result"))
        // After this one wrong entry, the other engine reports 2 in its update's tries field.
        assertEquals(2, update.getInt("tries"))
        dialogButton("Cancel")
        compose.waitUntil(10_000) { !has("Enter the code", true) }
        assertTrue(LinkStore.readPeers(folder).isEmpty())
        // A refused pairing leaves neither side with a paired peer.
        assertFalse(other.store.peers.any { it.paired })
    }

    @Test fun statusTextPutsKeyChangeThenForgottenThenLinkThenSighting() {
        // Every flag is set at once so the lines below can take them away one at a time and check
        // which status wins.
        val row = LinkWire.ConnectionRow("id", "Desk", "Bench", "", up = true, rtt = 42, keyChanged = true,
            forgotten = true, seen = "127.0.0.1", channels = "Infrared: Palm – Treo")
        assertEquals("Key changed, pair again", LinkWire.connectionStatus(row))
        // A forgotten link reports the peer's own name ("Bench") rather than this Frond's name.
        assertEquals("Not paired on Bench, pair again", LinkWire.connectionStatus(row.copy(keyChanged = false)))
        val up = row.copy(keyChanged = false, forgotten = false)
        assertEquals("Connected · 42 ms · Infrared: Palm – Treo", LinkWire.connectionStatus(up))
        assertEquals("Connected · 42 ms", LinkWire.connectionStatus(up.copy(channels = "")))
        // With the link down, the sighting address is shown; with no sighting either, the status
        // is "Not seen".
        assertEquals("Seen at 127.0.0.1", LinkWire.connectionStatus(up.copy(up = false)))
        assertEquals("Not seen", LinkWire.connectionStatus(up.copy(up = false, seen = "")))
    }

    /** The other Frond dials this one; its code is read off the request dialog and typed there. */
    private fun pairFromOther() {
        pairWith(other, appPort)
        assertEquals("paired", other.next("pair-result").getString("result"))
    }

    /** An attach on the other end (as an emulator's serial choice makes) brings the link up. */
    private fun connectedBothWays() {
        val me = LinkStore.readIdentity(folder)!!.hex
        // The attach names this Frond's hex id as the link, which is what brings the connection up
        // on both pages.
        other.op("serial-attach", "machine" to "Palm", "device" to "Treo", "link" to me, "socket" to "")
        see("Connected · ", substring = true)
        other.waitState { it.optBoolean("up") }
    }

    private fun open() {
        tap("More")
        tap("Device connections")
    }

    private fun listening() = try {
        // A successful connect to the app's socket name means its engine still listens; an
        // IOException means it has gone.
        LocalSocket().use { it.connect(LocalSocketAddress(Links.socketName(compose.activity))) }
        true
    } catch (_: IOException) { false }

    private fun OtherFrond.next(type: String): JSONObject {
        // Waits up to 20 s for an event of that type, then takes the oldest one.
        compose.waitUntil(20_000) { events.any { it.optString("type") == type } }
        // The removed event can't satisfy a later `next` call for the same type.
        return events.first { it.optString("type") == type }.also { events.remove(it) }
    }

    /** Waits until a state the other engine sends shows its one connection so. */
    private fun OtherFrond.waitState(test: (JSONObject) -> Boolean) = compose.waitUntil(20_000) {
        // Only the first connection of each state event is tested. When there is none,
        // `optJSONObject` gives null and `== true` fails.
        events.any { it.optString("type") == "state" && it.getJSONArray("connections").optJSONObject(0)?.let(test) == true }
    }
}
