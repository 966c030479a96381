package com.rm.frond

/** The kinds of records the sync manager keeps; [wire] names the kind in its files. */
enum class SyncKind(val wire: String) {
    CONTACTS("contacts"),
    CALENDAR("calendar"),
    TASKS("tasks"),
    MEMOS("memos"),
}
