/*
 * Exercises the messaging activity under Robolectric with native graphics, opening it the way
 * MessagingCentre.launch does from another activity and driving it by Compose text lookups. Each
 * test instance creates two sessions, a Treo and a Pocket PC with device-emulator settings, so
 * both can appear as recipients. MessagingCentre's storage functions are then read directly to
 * confirm what the UI stored. The helpers form the flow: start opens the screen, send types and
 * waits for the text, pick answers the document picker a button opened, and jpeg builds real image
 * bytes. The retry test calls recipients with and without the Treo's id to change whether it takes
 * SMS.
 */
package com.rm.frond

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Messaging and faxes (jobs M1, M2), from MessagingActivity's start as MessagingCentre.launch opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingTest {
    /**
     * The empty rule doesn't start an activity itself; ActivityScenario does, and the rule only
     * finds and acts on its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so every test gets freshly created sessions.
     */
    private val treo = Sessions.create(app, Device.byId("palm-treo650")!!, "My Treo")
    private val pocket = Device.byId("microsoft-device-emulator")!!.let {
        Sessions.create(app, it, "Pocket PC", MachineSettings.defaults(it).copy(
            deviceEmulatorSettings = DeviceEmulatorSettings(image = "mde-rom-0123456789abcdef-radio", cellular = "com1")))
    }
    private lateinit var scenario: ActivityScenario<MessagingActivity>

    /** Opens the centre the way the app does: [MessagingCentre.launch] from a running activity. */
    private fun start(session: String?, faxes: Boolean = false) {
        // A plain activity set up by Robolectric acts as the caller; launch's intent is taken from
        // its shadow and handed to ActivityScenario.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingCentre.launch(host, session, faxes)
        scenario = ActivityScenario.launch(shadowOf(host).nextStartedActivity)
    }

    private fun see(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        tap("Send")
        // Waiting for the text confirms the message appears in the conversation before callers
        // check its status.
        see(text)
    }

    /** Answers the open document picker with [file]. */
    private fun pick(file: File) = scenario.onActivity {
        // The picker's request is taken from the shadow so receiveResult can answer it with the
        // file's Uri.
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A 64×48 blue bitmap compressed at quality 90 gives real JPEG bytes, later compared byte
        // for byte with the stored attachment.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.BLUE)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * The session's number comes from the recipient list; first throws if the session isn't
     * listed.
     */
    private fun number(session: Session) = MessagingCentre.recipients(app, session.id).first { it.id == session.id }.number

    @Test fun messages() {
        start(treo.id)
        see("To · My Treo", substring = true)
        send("Hello Treo")
        see("Queued")
        val photo = jpeg()
        tap("Photo…")
        pick(write("photo.jpg", photo))
        see("Remove photo")
        tap("Send")
        see("Preview attachment")
        tap("Preview attachment")
        see("Photo")
        compose.onNodeWithContentDescription("Attachment").assertExists()
        tap("Close")
        val stored = MessagingCentre.messages(app, number(treo))
        // A photo-only message is stored with empty text and the attachment flag set, after the
        // text message.
        assertEquals(listOf("Hello Treo" to false, "" to true), stored.map { it.text to it.attachment })
        assertArrayEquals(photo, MessagingCentre.attachment(app, stored[1].id))

        compose.onNodeWithText("To · My Treo", substring = true).performClick()
        compose.onNodeWithText("Pocket PC", substring = true).performClick()
        send("Hi Pocket PC")
        tap("Discard")
        tap("Delete")
        see("Discarded")
        // The Pocket PC conversation offers no Photo… button.
        compose.onNodeWithText("Photo…").assertDoesNotExist()
    }

    @Test fun sizeLimits() {
        start(treo.id)
        see("To · My Treo", substring = true)
        // An SMS holds 160 characters: a longer one is refused and stays in the draft.
        val long = "x".repeat(161)
        compose.onNodeWithText("Message").performTextInput(long)
        tap("Send")
        see("Couldn't queue the message. Check the length and try again.")
        // A refused message stays in the draft and stores nothing.
        compose.onNodeWithText(long).assertExists()
        assertEquals(emptyList<MessagingCentre.Message>(), MessagingCentre.messages(app, number(treo)))
        val limit = MessagingCentre.maxAttachment
        // Two refused files: one is a byte over maxAttachment with the same leading two bytes as
        // the accepted file below, the other a short buffer with a different start. Both give the
        // same alert and leave no photo attached.
        for (bad in listOf(ByteArray(limit + 1).also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte() }, "\u0089PNG....".toByteArray())) {
            tap("Photo…")
            pick(write("bad.jpg", bad))
            see("Choose a JPEG under 300 KB.")
            compose.onNodeWithText("Remove photo").assertDoesNotExist()
        }
        tap("Photo…")
        // Exactly maxAttachment bytes is accepted, so the limit is inclusive, and the stored
        // attachment keeps that size.
        pick(write("full.jpg", ByteArray(limit).also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte() }))
        see("Remove photo")
        tap("Send")
        see("Preview attachment")
        assertEquals(limit, MessagingCentre.attachment(app, MessagingCentre.messages(app, number(treo)).single().id)?.size)
    }

    @Test fun retryWaitsForTheHandset() {
        start(treo.id)
        see("To · My Treo", substring = true)
        // The Treo stops running: listed again elsewhere, it registers without SMS.
        MessagingCentre.recipients(app)
        send("Are you there?")
        see("Failed")
        // Resend is refused while the Treo can't take SMS.
        tap("Resend")
        see("Can't retry this message yet.")
        // Running again, it takes SMS, and the failed message goes out again.
        MessagingCentre.recipients(app, treo.id)
        // After recipients(app, treo.id) the same button queues the message, and Resend
        // disappears.
        tap("Resend")
        see("Queued")
        compose.onNodeWithText("Resend").assertDoesNotExist()
    }

    @Test fun faxes() {
        // Four header bytes plus 60 counting bytes make a 64-byte page, the same size as the
        // zero-filled file beside it.
        val page = byteArrayOf('I'.code.toByte(), 'I'.code.toByte(), 42, 0) + ByteArray(60) { it.toByte() }
        File(pocket.folder, "cards").apply { mkdirs() }.let {
            File(it, "fax-A1B2C3.tif").writeBytes(page)
            File(it, "fax-NOTIFF.tif").writeBytes(ByteArray(64))
            File(it, "fax-1.tif").writeBytes(page)
        }
        // A null session with faxes set opens the fax list, where only fax-A1B2C3.tif shows, under
        // the Pocket PC's id; the zero-filled file and fax-1.tif are left out.
        start(null, faxes = true)
        see("${pocket.id}/fax-A1B2C3.tif")
        compose.onNodeWithText("fax-NOTIFF.tif", substring = true).assertDoesNotExist()
        compose.onNodeWithText("fax-1.tif", substring = true).assertDoesNotExist()
        tap("Save as…")
        val saved = File(app.cacheDir, "saved.tif")
        pick(saved)
        // Saving runs asynchronously, so the test waits for the file to reach the page's 64 bytes
        // before comparing.
        compose.waitUntil(5_000) { saved.length() == page.size.toLong() }
        assertArrayEquals(page, saved.readBytes())
        compose.onNodeWithText("Couldn't save the fax.").assertDoesNotExist()
    }
}
