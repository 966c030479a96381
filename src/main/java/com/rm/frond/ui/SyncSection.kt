package com.rm.frond.ui

import com.rm.frond.SyncKind

/** A sync section and the [SyncKind] it covers, if any. */
internal enum class SyncSection(val label: String, val kind: SyncKind? = null) {
    CONTACTS("Contacts", SyncKind.CONTACTS),
    CALENDAR("Calendar", SyncKind.CALENDAR),
    TASKS("Tasks", SyncKind.TASKS),
    MEMOS("Memos", SyncKind.MEMOS),
    /**
     * Sections from here on have no SyncKind, so kind is null.
     */
    BACKUPS("Backups"),
    INSTALLS("Install queue"),
    LOG("Sync log"),
}

/**
 * Four seconds, waited by autoHideAfterDelay.
 */
internal const val AUTO_HIDE_DELAY_MS = 4000L
