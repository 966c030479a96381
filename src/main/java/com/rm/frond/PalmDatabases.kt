package com.rm.frond

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Installs, launches, lists, exports and deletes Palm databases over the [ControlLink].
 *
 * Every call blocks on the link, so callers keep these off the main thread.
 */
class PalmDatabases(private val context: Context, private val link: ControlLink) {
    /** Temporary files passed to and from the guest. */
    private val folder = File(context.cacheDir, "databases")

    /**
     * A null stream from the resolver becomes Failed("Couldn't read that file.").
     */
    fun install(uri: Uri): String = install { context.contentResolver.openInputStream(uri) }

    /** Copies the stream to a temporary file and installs it; returns the reply's message. */
    fun install(open: () -> java.io.InputStream?): String {
        folder.mkdirs()
        val file = File(folder, "install.pdb")
        // The temporary file is deleted whether the install succeeds or fails.
        try {
            copyIn(open, file)
            return run("install", file.path).message
        } finally {
            file.delete()
        }
    }

    fun launch(name: String) {
        val reply = link.request("launch-app", name, timeout = 120)
        if (!reply.ok) {
            throw Failed(
                if (reply.code == "launch") launchFailed(name) else message(reply),
                reply.code,
            )
        }
    }

    fun delete(name: String) {
        run("delete-db", name)
    }

    /**
     * Deletes an application and, best effort, the other databases with its creator. Throws if there is no
     * application of that name, or if any of its data could not be deleted.
     */
    fun deleteApplication(name: String) {
        val all = list()
        // Only a resource database of type "appl" matches, so a plain database with this name
        // doesn't count.
        val app = all.firstOrNull { it.name == name && it.application }
            ?: throw Failed("There is no application named \"$name\".")
        // If the application itself can't be deleted, this throws before any of its data is
        // touched.
        delete(app.name)
        // This calls link.request rather than run, so one failed delete doesn't stop the rest.
        // Failures are collected and reported together.
        val surviving = dataOf(all, app).mapNotNull { data ->
            val reply = link.request("delete-db", data.name, timeout = 120)
            if (reply.ok) null else "${data.name}: ${message(reply)}"
        }
        if (surviving.isNotEmpty()) throw Failed(
            "${app.name} was deleted, but its data was not all: " +
                surviving.joinToString("; "),
        )
    }

    /**
     * Exports one database, or all of them when [name] is null, as a zip written to [to]. On failure the document
     * at [to] is deleted.
     */
    fun export(to: Uri, name: String? = null) {
        try {
            // The zip is copied into the document before withExport deletes it.
            withExport(name) { zip ->
                val output = context.contentResolver.openOutputStream(to, "wt")
                    ?: throw Failed("Couldn't write there.")
                // "wt" truncates the document, so no bytes of an older, longer file remain.
                output.use { out -> FileInputStream(zip).use { it.copyTo(out, 65536) } }
            }
        } catch (e: Exception) {
            // Best effort: the half-written document is removed if possible.
            try {
                // This runs for any failure, including Failed when no stream could be opened.
                DocumentsContract.deleteDocument(context.contentResolver, to)
            } catch (ignored: Exception) {
            }
            // The original exception is rethrown, and any error from the delete is ignored.
            throw e
        }
    }

    /** Runs a command and throws [Failed] if the guest didn't accept it. */
    private fun run(command: String, parameter: String): ControlLink.Reply {
        val reply = link.request(command, parameter, timeout = 120)
        if (!reply.ok) throw Failed(message(reply), reply.code)
        return reply
    }

    /** Has the guest export to a temporary zip, hands it to [use], then deletes it. */
    private fun <T> withExport(name: String?, use: (File) -> T): T {
        folder.mkdirs()
        val file = File(folder, "export.zip")
        return try {
            if (name == null) {
                run("export", file.path)
            } else {
                // The path and the database name are separated by a newline.
                run("export-db", "${file.path}\n$name")
            }
            use(file)
        } finally {
            file.delete()
        }
    }

    /** Exports the named database and hands the zip to [use]; the zip is deleted afterwards. */
    fun <T> exported(name: String, use: (File) -> T): T = withExport(name, use)

    fun list(): List<Info> = parseList(run("db-list", "").message)

    private fun copyIn(open: () -> java.io.InputStream?, to: File) {
        try {
            val input = open() ?: throw Failed("Couldn't read that file.")
            input.use { source -> to.outputStream().use { source.copyTo(it, 65536) } }
        } catch (e: IOException) {
            to.delete()
            throw Failed("Couldn't read that file.")
        }
    }

    /** A refused request; [code] is the link's word for why, such as "asleep". */
    class Failed(message: String, val code: String? = null) : Exception(message)

    /** One installed database, as a listing line carries it. */
    data class Info(val name: String, val type: String, val creator: String, val resource: Boolean) {
        val application: Boolean get() = resource && type == "appl"
    }

    companion object {
        /** The resource-database bit of the attributes. */
        private const val RESOURCE = 1

        /** The other databases with the application's creator. */
        fun dataOf(all: List<Info>, app: Info): List<Info> {
            // The application is excluded by name, so it is never listed as its own data.
            return all.filter { it.creator == app.creator && it.name != app.name }
        }

        /** Whether Palm's Universal Wireless Keyboard driver is among [all]. */
        fun keyboardDriverInstalled(all: List<Info>): Boolean =
            all.any { it.name.contains("Wireless Keyboard", ignoreCase = true) }

        fun launchFailed(name: String): String =
            "Couldn't find an application with the database name \"$name\", or Palm OS is still starting. Built-in applications often have other database names: Memos is Memos-PMem."

        fun message(reply: ControlLink.Reply): String =
            if (reply.code == "not-ready") "Palm OS isn't ready. Go back to the Palm, let it finish what it's doing, then try again." else reply.message

        /**
         * Two hex digits make one byte, for example "6170706C" gives the four bytes of "appl".
         */
        private fun hexBytes(text: String): ByteArray =
            ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /**
         * ISO-8859-1 maps each byte to exactly one character.
         */
        private fun hexText(text: String): String = String(hexBytes(text), Charsets.ISO_8859_1)

        /**
         * Parses a db-list reply: one line per database of hex type, hex creator, hex attributes and hex name.
         * Malformed lines are skipped; the result is sorted by name, ignoring case.
         */
        fun parseList(text: String): List<Info> = text.lineSequence().mapNotNull { line ->
            val fields = line.split(' ')
            // Type and creator must be 8 hex digits (4 bytes). The name must be non-empty with an
            // even length.
            if (fields.size != 4 || fields[0].length != 8 || fields[1].length != 8 ||
                fields[3].isEmpty() || fields[3].length % 2 != 0
            ) return@mapNotNull null
            try {
                // The resource flag is the attributes' low bit, for example "0001" means a
                // resource database.
                Info(
                    name = hexText(fields[3]),
                    type = hexText(fields[0]),
                    creator = hexText(fields[1]),
                    resource = fields[2].toInt(16) and RESOURCE != 0,
                )
            } catch (e: NumberFormatException) {
                // A field with a non-hex digit skips the line.
                null
            }
        }.sortedBy { it.name.lowercase() }.toList()
    }
}
