package com.rm.frond

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** The one print notice for a device, covering the held prints of all its printers. */
class PrintNotices(private val context: Context, private val device: Device) {
    companion object {
        const val CHANNEL = "print"
        /**
         * A single ID, so each notify replaces the one notice instead of adding another.
         */
        const val ID = 41

        /** Title and text of the notice for the held prints; null when none is held. */
        fun text(device: String, held: List<Pair<String, Long>>): Pair<String, String>? {
            return when (held.size) {
                0 -> null
                1 -> "Print received" to "${held[0].second} bytes from the ${held[0].first} on the $device"
                else -> "${held.size} prints ready" to
                    "From the ${held.joinToString(" and the ") { it.first }} on the $device"
            }
        }

        /** Title and action label for the held prints; null when none is held. */
        fun prompt(held: List<PrintJobs.Held>): Pair<String, String>? {
            return when (held.size) {
                0 -> null
                1 -> held[0].title to "Options"
                else -> "${held.size} prints ready" to "Show"
            }
        }
    }

    private val printers = ArrayList<PrintJobs>()

    /** Includes a printer's jobs in the notice. */
    fun add(jobs: PrintJobs) { printers.add(jobs) }

    fun remove(jobs: PrintJobs) {
        printers.remove(jobs)
        // Cancels even while other printers still hold prints. Only changed(true) shows it again,
        // because changed(false) updates only a notice still shown.
        manager().cancel(ID)
    }

    /** Rebuilds the notice from every printer's held print. Without [post], only a notice already shown is
     *  updated. */
    fun changed(post: Boolean) {
        val manager = manager()
        // Printers without a held print are left out. The rest keep the order in which they were
        // added.
        val held = printers.mapNotNull { printer -> printer.held?.let { printer.printerName to it.bytes } }
        // With nothing held the notice is cancelled, even when [post] is false.
        val notice = text(device.label, held) ?: run {
            manager.cancel(ID)
            return
        }
        if (!post && manager.activeNotifications.none { it.id == ID }) return
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // Creating a channel that already exists does not change its importance, so this can run
        // on every post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Printing", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Tapping the notice opens the device's screen.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, Emulators.activity(device)).putExtra("device", device.id)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notice.first)
            .setContentText(notice.second)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    private fun manager(): NotificationManager =
        context.getSystemService(NotificationManager::class.java)!!
}
