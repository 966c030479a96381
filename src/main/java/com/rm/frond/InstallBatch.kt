package com.rm.frond

/** Installs a batch of items and summarises the ones that failed. */
object InstallBatch {
    /** Why and which of a batch's items could not be installed. */
    class Result(val total: Int, val failures: List<Pair<String, String>>) {
        /** The failure notice, or null when every item installed. */
        fun summary(): String? = if (failures.isEmpty()) null
            else buildString {
                // With 5 items and 2 failures this reads "3 of 5 installed.", a blank line, then
                // one "name: message" per failure.
                if (total > 1) append("${total - failures.size} of $total installed.\n\n")
                // A single item's notice is just its message, without the name.
                append(failures.joinToString("\n") { (name, message) ->
                    if (total > 1) "$name: $message" else message
                })
            }
    }

    /** Runs every item, continuing past failures. */
    fun <T> run(
        items: List<T>,
        name: (T) -> String,
        progress: (Int, Int) -> Unit,
        install: (T) -> Unit,
    ): Result {
        val failures = mutableListOf<Pair<String, String>>()
        // Progress is 1-based and reported before each item runs: the first is (1, n).
        items.forEachIndexed { index, item ->
            progress(index + 1, items.size)
            try {
                // Only a PalmDatabases.Failed message is shown; any other exception gets the
                // generic text.
                install(item)
            } catch (e: Exception) {
                // One failure stops nothing else in the batch.
                failures += name(item) to ((e as? PalmDatabases.Failed)?.message
                    ?: "Couldn't read or write the file.")
            }
        }
        return Result(items.size, failures)
    }
}
