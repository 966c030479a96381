package com.rm.frond

import android.content.Context

/**
 * The licence index and licence texts bundled under the app's `licences` assets.
 */
object Licences {
    /**
     * File name under the `licences` assets, passed as `file` to text(context, file).
     */
    const val GPL = "GPL-3.0.txt"

    /** The index's file name. */
    private const val INDEX = "index.tsv"

    /**
     * Parses the tab-separated index. Keeps only rows with at least four columns
     * whose fourth column contains 'a'; the first column lists the row's licence
     * files, comma-separated.
     */
    fun parse(index: String): List<LicenceEntry> =
        index.lines()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val columns = line.split('\t')
                // Rows with fewer than four tab-separated columns, or without 'a' in the fourth,
                // are dropped. The fourth column is only tested, never stored, and columns past it
                // are ignored.
                if (columns.size < 4 || !columns[3].contains('a')) return@mapNotNull null
                // For "x.txt,y.txt\tb\tc\ta", files is [x.txt, y.txt].
                LicenceEntry(
                    columns[0].split(','),
                    columns[1],
                    columns[2],
                )
            }

    /** Licensing text this build ships for `file`. */
    fun text(context: Context, file: String): String =
        context.assets.open("licences/$file")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** Every entry the bundled index lists. */
    fun entries(context: Context): List<LicenceEntry> =
        parse(text(context, INDEX))

    /** Every licensing text the entry names, in the order the entry lists them. */
    fun text(context: Context, entry: LicenceEntry): String =
        entry.files.joinToString("\n\n") { file -> text(context, file).trim() }
}
