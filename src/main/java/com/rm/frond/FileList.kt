package com.rm.frond

/**
 * Per-folder sort. Directories always sort before files; the secondary key is always the name.
 * Directories count as size 0 when sorting by size.
 */
object FileList {

    enum class Sort(val label: String) {
        NAME("Name"),
        SIZE("Size"),
        DATE("Date"),
    }

    fun sorted(entries: List<FatImage.Entry>, sort: Sort): List<FatImage.Entry> {
        // Negating directory makes directories sort first, because false orders before true.
        val base = compareBy<FatImage.Entry> { !it.directory }
        val cmp = when (sort) {
            Sort.NAME -> base.thenBy { it.name.lowercase() }
            // Largest first. Directories count as zero, so their order among themselves falls to
            // the name.
            Sort.SIZE -> base.thenByDescending { if (it.directory) 0L else it.size }
                .thenBy { it.name.lowercase() }
            // Newest first. Entries with equal times fall back to case-insensitive name.
            Sort.DATE -> base.thenByDescending { it.modified }
                .thenBy { it.name.lowercase() }
        }
        return entries.sortedWith(cmp)
    }
}
