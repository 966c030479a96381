package com.rm.frond

/** Folders offered as shortcuts, each a path inside a volume. */
internal val SHORTCUTS = listOf("/PALM/Launcher", "/DCIM")
