package com.rm.frond

/** What a new machine's editor is seeded with. */
data class MachineDraft(
    val device: Device,
    val settings: MachineSettings = MachineSettings(),
    val sessionId: String? = null,
)
