package com.rm.frond

// Current sessions on shown devices, ordered by device order, then by name.
fun controllerMachines(sessions: List<Session>): List<Session> =
    sessions.filter { !it.old && it.device != null && it.device in Device.shown }
        .sortedWith(
            compareBy<Session> { Device.shown.indexOf(it.device) }
                .thenBy { it.name.lowercase() }
        )
