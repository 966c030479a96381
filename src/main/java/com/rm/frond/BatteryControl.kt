package com.rm.frond

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// Keeps the simulated battery in agreement with settings and the host. It asks the device what it
// supports, follows host battery changes, and sends a battery spec only when something changed.
class BatteryControl(
    private val context: Context,
    private val link: ControlLink,
    private val settings: () -> MachineSettings?,
) {
    // The device's battery support, as Compose state. Updated only after a fetch from the device succeeds.
    private val infoState = mutableStateOf(BatteryInfo())
    val info by infoState
    private fun setInfo(value: BatteryInfo) { infoState.value = value }

    // Serializes device command traffic so it stays ordered with settings pushes and off the UI thread.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, TAG).apply { isDaemon = true } }
    @Volatile private var stopped = false
    private fun post(delayMs: Long = 0, work: () -> Unit) {
        if (stopped) return
        // stopped is checked again when the task runs, so work queued before stop() does nothing.
        // Failures are logged, not left unseen in the task's future.
        try { worker.schedule({ if (!stopped) { try { work() } catch (e: Exception) { Log.w(TAG, "battery: ${e.message}") } } }, delayMs, TimeUnit.MILLISECONDS) }
        catch (e: RejectedExecutionException) {}
    }

    /**
     * Written from callers' threads through changed() and launchSpec(), and read on the worker.
     */
    @Volatile private var wanted = MachineSettings()
    private var host = HostBattery()
    private var sent: String? = null
    private var registered = false

    // Follow host battery changes in Host mode and send them to the device when they matter.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val reading = BatteryText.host(intent)
            // The reading is applied on the worker, so it stays in order with other device
            // traffic.
            post { host = reading; send() }
        }
    }

    // The battery to apply at launch and the one remembered as applied.
    fun launchSpec(): String {
        // If settings are null or throw, the last wanted value is kept.
        wanted = try { settings() ?: wanted } catch (e: Exception) { Log.w(TAG, "battery settings: ${e.message}"); wanted }
        if (wanted.batteryMode == BatteryMode.HOST) host = BatteryText.readHost(context)
        return BatteryText.spec(wanted.batteryMode, wanted.batteryLevel, wanted.batteryCharging, host)
            .also { sent = it }
    }

    // Ask the device for its battery support when the link connects, once it has connected before.
    fun start() {
        link.whenConnected {
            if (!link.connectedOnce) return@whenConnected
            post { askState() }
        }
    }

    private fun askState() {
        val reply = link.request("battery-state", timeout = 30)
        if (!reply.ok) {
            Log.w(TAG, "battery-state: ${reply.code} ${reply.message}")
            // A closed link is not retried. Other failures retry every 3 s until one succeeds.
            if (reply.code != "closed") post(RETRY_MILLIS) { askState() }
            return
        }
        setInfo(BatteryInfo.parse(reply.message))
        // Fresh support info: forget what was sent so the full desired state goes out again.
        sent = null
        refresh()
    }

    fun changed(saved: MachineSettings) {
        wanted = saved
        post { refresh() }
    }

    private fun refresh() {
        // The host receiver is registered only in Host mode on a device that supports the battery.
        if (wanted.batteryMode == BatteryMode.HOST && info.supported) {
            host = BatteryText.readHost(context)
            // registered keeps the same receiver from being registered twice.
            if (!registered) { context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED)); registered = true }
        } else {
            unregister()
        }
        send()
    }

    // Send the desired spec when the device supports it and it differs from the last one sent; retry once.
    private fun send() {
        // Until askState has parsed a reply, info.known is false and nothing is sent.
        if (!info.known || !info.supported) return
        val spec = wanted.let {
            BatteryText.spec(it.batteryMode, it.batteryLevel, it.batteryCharging, host, info.chargingSupported)
        }
        // Repeated host broadcasts with the same percent and plug state produce the same spec and
        // are not resent.
        if (spec != sent) {
            var reply = link.request("battery", spec, 10)
            // The pause blocks the worker. If the retry also fails, sent stays unchanged, so the
            // next change tries again.
            if (!reply.ok && !stopped) { Thread.sleep(500); reply = link.request("battery", spec, 10) }
            if (reply.ok) sent = spec else Log.w(TAG, "battery: ${reply.code} ${reply.message}")
        }
    }

    private fun unregister() {
        if (!registered) return
        registered = false
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        try { context.unregisterReceiver(receiver) } catch (unused: IllegalArgumentException) {}
    }

    fun stop() {
        if (stopped) return
        // Run with execute, not post, because post's wrapper skips work once stopped is set. Tasks
        // already queued still run after shutdown.
        try { worker.execute(::unregister) } catch (unused: RejectedExecutionException) {}
        stopped = true
        worker.shutdown()
    }

    companion object {
        private const val TAG = "FrondBattery"
        private const val RETRY_MILLIS = 3000L
    }
}
