package com.rm.frond

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FrondActivity.startSyncReply(
    machine: String,
    networkHotSync: Boolean,
    protocol: SyncProtocol,
    linkJob: Ref.BooleanRef,
): ControlLink.Reply? {
    // Look up the profile assigned to this device; without one there is nothing to start.
    val profile = SyncNative.call(this, "profiles", "device" to SyncNative.deviceKey(machine))
        .optLong("assigned")
    // A profile of 0 means none is assigned, so there is no reply and callers must handle null.
    if (profile == 0L) return null
    // Network HotSync takes precedence over every protocol-specific branch below.
    if (networkHotSync) {
        // Fetch the connection for this profile and device and start the sync over it.
        val transport = SyncNative.call(
            this,
            "hotsync-transport",
            "profile" to profile,
            "device" to SyncNative.deviceKey(machine),
        )
        return link.request(protocol.startCommand, transport.getString("connection"), 10)
    }
    // ActiveSync is started in asking mode.
    if (protocol == SyncProtocol.ACTIVE_SYNC) {
        return link.request(protocol.startCommand, "ask", 10)
    }
    // A Psion contact push runs long: show its status, register it as a cancellable link job
    // and wait up to an hour for the reply.
    if (protocol == SyncProtocol.PSION) {
        // The status bar and menu must be touched on the main thread, before the long request
        // starts.
        withContext(Dispatchers.Main) {
            bar.syncStatus = "Syncing Contacts"
            // linkJob is true only when a menu model exists and accepted the job; cancelling it
            // stops file transfers.
            linkJob.element = menuModel?.beginLinkJob("Syncing Contacts") {
                link.cancelFiles()
            } == true
        }
        return link.request(protocol.startCommand, timeout = 3600)
    }
    return link.request(protocol.startCommand, timeout = 10)
}
