package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    val activity: ModelHost,
    private val device: Device,
    val link: ControlLink?,
    private val sessionId: String?,
) : FilesModel {

    @Volatile
    private var cardCancel: AtomicBoolean? = null

    @Volatile
    private var usbCopyInput: InputStream? = null

    /** Whether the Zaurus remote is attached; null while unknown. */
    private val zaurusRemoteAttachedState = mutableStateOf<Boolean?>(null)
    var zaurusRemoteAttached: Boolean?
        get() = zaurusRemoteAttachedState.value
        private set(value) { zaurusRemoteAttachedState.value = value }

    /** Copy a disk image locally and attach it to the Zaurus as a USB flash drive. */
    fun insertZaurusUsbDrive(uri: Uri) {
        val link = link ?: return
        // A new drive is refused while another operation is busy or waiting.
        if (busy != null || waiting()) return
        val cancel = AtomicBoolean(false)
        cardCancel = cancel
        setCanCancelFiles(true)
        setCancellingFiles(false)
        setBusy("Opening USB flash drive")
        activity.lifecycleScope.launch {
            try {
                val reply = copyAndAttachUsbDrive(link, uri, cancel)
                // A null reply means the copy was cancelled.
                if (reply == null) {
                    setNote("Cancelled")
                } else {
                    showZaurusUsbDrive(reply)
                    if (!reply.ok) setAlert("Couldn't insert the USB flash drive" to reply.message)
                }
            } finally {
                // These are reset even if the copy or the request throws.
                cardCancel = null
                setCanCancelFiles(false)
                setCancellingFiles(false)
                setBusy(null)
            }
        }
    }

    private suspend fun copyAndAttachUsbDrive(
        link: ControlLink,
        uri: Uri,
        cancel: AtomicBoolean,
    ): ControlLink.Reply? = withContext(Dispatchers.IO) {
        // Cancelled means either the user's flag is set or the coroutine itself has been
        // cancelled, so both stop the copy.
        fun cancelled() = cancel.get() || !isActive
        // Cap at 2 TiB less one 512-byte sector.
        val budget = minOf(
            activity.cacheDir.usableSpace,
            2199023255040L,
        )
        val copy: File = try {
            File.createTempFile("zaurus-usb-", ".img", activity.cacheDir)
        } catch (e: IOException) {
            return@withContext ControlLink.Reply(
                false,
                "image",
                "Couldn't create a local copy of the image.",
            )
        }
        try {
            val input = activity.contentResolver.openInputStream(uri)
                ?: return@withContext ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't open that disk image.",
                )
            usbCopyInput = input
            val copied = input.use { source ->
                BoundedCardImage.copy(
                    source,
                    copy,
                    budget,
                    ::cancelled,
                )
            }
            usbCopyInput = null
            if (!copied) {
                return@withContext ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't copy the image into the available space.",
                )
            }
            // This runs on the main thread before the host request is sent.
            withContext(Dispatchers.Main.immediate) { attachCopiedImage() }
            // A cancel that lands after the copy finishes still skips the host request.
            if (cancelled()) return@withContext null
            link.request("zaurus-usb-host", copy.absolutePath, 15)
        } catch (e: IOException) {
            // A read that fails after cancellation counts as a cancel, giving a null reply, not a
            // read error.
            if (cancelled()) {
                null
            } else {
                ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't read that disk image.",
                )
            }
        } catch (e: SecurityException) {
            ControlLink.Reply(
                false,
                "image",
                "Couldn't open that disk image.",
            )
        } finally {
            usbCopyInput = null
            // The temporary image is deleted on every path, including after the request has
            // returned.
            copy.delete()
        }
    }

    /** Detach the Zaurus USB flash drive. */
    fun ejectZaurusUsbDrive() {
        device("Ejecting USB flash drive", "Couldn't eject the USB flash drive", back = false) { link ->
            val reply = link.request("zaurus-usb-host", "off", 5)
            activity.runOnUiThread { showZaurusUsbDrive(reply) }
            if (reply.ok) null else reply.message
        }
    }

    fun readZaurusRemote() {
        val link = link ?: return
        if (!device.zaurus || waitingForGdb || busy != null) return
        // The state reads as unknown while the query runs, and stays null on a failed reply or an
        // unexpected message.
        zaurusRemoteAttached = null
        activity.lifecycleScope.launch {
            zaurusRemoteAttached = withContext(Dispatchers.IO) {
                val reply = readZaurusRemoteReply(link)
                if (!reply.ok) return@withContext null
                when (reply.message) {
                    "in" -> true
                    "out" -> false
                    else -> null
                }
            }
        }
    }

    /** Tell the Zaurus whether its remote is plugged in. */
    fun changeZaurusRemote(inserted: Boolean) {
        changeZaurusJack("zaurus-remote", inserted)
    }

    /** Tell the Zaurus whether headphones are plugged in. */
    fun changeZaurusHeadphones(inserted: Boolean) {
        changeZaurusJack("headphones", inserted)
    }

    private fun changeZaurusJack(command: String, inserted: Boolean) {
        device("Changing audio jack", "Couldn't change the audio jack", back = false) { link ->
            synchronized(link.audioJackLock) {
                val reply = link.request(command, if (inserted) "in" else "out", 5)
                if (!reply.ok) return@synchronized reply.message
                // Only the jack named by command can end up true, so the other jack's state is
                // always set false.
                val remote = command == "zaurus-remote" && reply.message == "in"
                val headphones = command == "headphones" && reply.message == "in"
                activity.runOnUiThread {
                    zaurusRemoteAttached = remote
                    settings = settings.copy(headphones = headphones)
                }
                var persistError: String? = null
                try {
                    sessionId?.let {
                        Sessions.updateSettings(activity.applicationContext, it) { stored ->
                            stored.copy(headphones = headphones)
                        }
                    }
                } catch (e: Exception) {
                    // The on-screen state is already updated at this point, so a failed write is
                    // reported only as an error message.
                    persistError = "Couldn't write the machine settings."
                }
                persistError
            }
        }
    }

    /** Press one button of the Zaurus remote. */
    fun tapZaurusRemote(key: String) {
        device("Pressing remote button", "Couldn't use the remote", back = false) { link ->
            pressRemoteButton(key, link)
        }
    }

}
