package com.rm.frond

import android.content.Context
import java.io.File

/** The tail of the core's log, plus the one sentence its last lines say about a refusal. */
object CoreLog {

    /** How much of the core's log is read. */
    const val MAX_CHARS = 100_000

    /** The rolled-aside log followed by the current one, bounded to [MAX_CHARS].
     *  Missing or unreadable files read as nothing. */
    fun read(context: Context): String = tail(listOf(
        File(context.filesDir, "core.log.1"),
        File(context.filesDir, "core.log"),
    ).joinToString("") { try { if (it.isFile) it.readText() else "" } catch (_: Exception) { "" } }, MAX_CHARS)

    /** The sentence that says the core didn't open or start this machine, if the log's
     *  lines say that, searching from the end; null otherwise. */
    fun refusal(log: String): String? {
        // From the end, so the most recent matching line wins.
        for (line in log.lines().asReversed()) {
            when {
                line.startsWith("failed to remount SD card: ") ->
                    return "Frond couldn't open this session: its card isn't the one it was saved with."

                line.startsWith("session refused: ") -> {
                    val reason = line.removePrefix("session refused: ").trim()
                    val clause = if (reason.startsWith("linked card committed history"))
                        "a card's saved changes are missing or don't match the session" else reason
                    return "Frond couldn't open this session: $clause."
                }

                // A single-word prefix followed by ": this ROM ...".
                else -> {
                    val at = line.indexOf(": this ROM ")
                    // at > 0 rules out an empty prefix, and the prefix may hold no spaces: "boot:
                    // this ROM is bad" gives "…start this machine: this ROM is bad."
                    if (at > 0 && ' ' !in line.substring(0, at)) {
                        return "Frond couldn't start this machine: ${line.substring(at + 2).trim()}."
                    }
                }
            }
        }
        return null
    }

    /** The last [max] characters of [text], starting at a line break where one follows the cut. */
    fun tail(text: String, max: Int): String {
        if (text.length <= max) return text
        val start = text.length - max
        // "ab\ncd\nef" with max 4: start is 4, the break at 5 gives "ef". With no later break, or
        // one only at the very end, the raw cut is kept.
        val cut = text.indexOf('\n', start)
        return if (cut >= 0 && cut + 1 < text.length) text.substring(cut + 1) else text.substring(start)
    }
}
