package com.rm.frond

/** The ActiveSync partnership question a Windows Mobile machine asks when it first syncs. */
object PartnershipQuestion {
    /** The `activesync-answer` argument: set up a partnership, or connect as a guest. */
    fun answer(setUp: Boolean): String = if (setUp) "partnership" else "guest"
}
