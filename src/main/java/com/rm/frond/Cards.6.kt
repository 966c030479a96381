package com.rm.frond

import java.io.File
import java.io.IOException

object Cards {
    /** Bytes on the library's filesystem. */
    @Volatile
    private var freeSpace: (File) -> Long = File::getUsableSpace

    /** Outcome of a card-tool run: success flag, result code and the message to show. */
    class ToolResult(val ok: Boolean, val code: String, val message: String)

    /** Writes the card's metadata into the fresh copy and moves it into the
     *  library under the library lock. Returns an error message, or null. */
    private fun adoptNew(library: File, copy: NewCopy, card: Card): String? {
        LibraryLock(library).use { lock ->
            if (!lock.ok) return "The card library is busy. Try again."
            if (!writeCard(copy.dir, card.copy(copy.id)) ||
                !copy.dir.renameTo(entryDir(library, copy.id))) return "Couldn't add the card."
            // Reached only when both the metadata write and the rename succeeded; every earlier
            // exit leaves the copy untaken.
            copy.taken()
        }
        return null
    }

    /** Creates a blank card image. Returns an error message, or null on success. */
    fun makeCard(sessions: File, name: String, kind: String, size: Int,
                 cancelled: () -> Boolean = { false },
                 progress: ((Long, Long) -> Unit)? = null,
                 made: ((String) -> Unit)? = null): String? {
        var fileKind = kind
        val library = libraryFor(sessions)
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Give the card a name."
        // This name check runs without the library lock.
        if (freeCardName(library, trimmed) != trimmed) return "There's already a card called $trimmed."
        // MMC cards are stored as SD images
        if (kind == "mmc") fileKind = "sd"
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val image = File(copy.dir, fileOfKind(fileKind))
            val result = runTool(arrayOf("make", toolKind(fileKind), size.toString(), image.path),
                cancelled, progress)
            if (!result.ok) return toolError(result)
            val header = cardHeader(image) ?: return "Couldn't add the card."
            // The image is stored with kind "sd", while the card records "mmc" or "sd" as asked.
            val error = adoptNew(library, copy,
                Card(copy.id, trimmed, fileKind, now(), null, header.second, newIdentity(), false,
                    if (kind == "mmc") "mmc" else "sd"))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }

    /** Imports an existing image, by path or by an open file descriptor.
     *  Returns an error message, or null on success. */
    fun importCard(sessions: File, image: File, kind: String, base: String,
                   cancelled: () -> Boolean = { false },
                   progress: ((Long, Long) -> Unit)? = null,
                   made: ((String) -> Unit)? = null,
                   fd: Int? = null): String? {
        val library = libraryFor(sessions)
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val cardFile = File(copy.dir, fileOfKind(kind))
            // With a descriptor, the image path is not passed to the tool.
            val args = if (fd == null) arrayOf("import", image.path, toolKind(kind), cardFile.path)
            else arrayOf("import-fd", fd.toString(), toolKind(kind), cardFile.path)
            val result = runTool(args, cancelled, progress)
            if (!result.ok) return toolError(result)
            val header = cardHeader(cardFile) ?: return "Couldn't add the card."
            val cardName = LibraryLock(library).use { lock ->
                if (!lock.ok) return "The card library is busy. Try again."
                // A blank base falls back to the kind's name; the lock is released again before
                // adoptNew takes it.
                freeCardName(library, base.trim().ifEmpty { kindName(kind) })
            }
            val error = adoptNew(library, copy,
                Card(copy.id, cardName, kind, now(), null, header.second, newIdentity(), false))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }

    /** Creates a card image and fills it with a folder's contents.
     *  Returns an error message, or null on success. */
    fun importFolderCard(sessions: File, root: FolderCard.Node, name: String, kind: String, size: Int,
                         cancelled: () -> Boolean = { false },
                         progress: ((Long, Long) -> Unit)? = null,
                         made: ((String) -> Unit)? = null): String? {
        val library = libraryFor(sessions)
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Give the card a name."
        if (freeCardName(library, trimmed) != trimmed) return "There's already a card called $trimmed."
        if (kind !in FolderCard.kinds() || size !in CardChoices.sizesFor(kind))
            return "Choose an SD card or Memory Stick Pro size."
        // The folder is measured and checked for fit before any copy directory or image is
        // created.
        val plan = FolderCard.measure(root, cancelled)
        val planProblem = plan.problem
        if (planProblem != null) return planProblem
        if (!FolderCard.fits(plan, size)) return "The folder doesn't fit on a ${Device.sizeLabel(size)} card."
        // Size is in megabytes; shifting by 20 gives bytes, so 64 becomes 67108864.
        val cardBytes = size.toLong() shl 20
        // A negative result skips the space check; the field is volatile so a replacement is seen
        // by every thread.
        val free = freeSpace(library)
        // Leave 16 MB headroom beyond the card itself
        if (free >= 0L && free < cardBytes + 16L * 1024 * 1024) return spaceMessage(cardBytes)
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val cardFile = File(copy.dir, fileOfKind(kind))
            // Making the blank image is the first 20% of the progress
            val result = runTool(arrayOf("make", toolKind(kind), size.toString(), cardFile.path),
                cancelled) { done, total ->
                progress?.invoke(done * 200L / maxOf(total, 1L), 1000L)
            }
            if (!result.ok) return toolError(result)
            // Checked between the two stages so a cancel during the blank image stops before any
            // folder copying.
            if (cancelled()) return "Copy cancelled."
            // The fill maps onto 200..1000 of the progress; 50 of 100 done reports 600.
            val fillProblem = try {
                CardFile.open(cardFile, true).use { file ->
                    FatImage.over(file).use { image ->
                        FolderCard.fill(image, root, plan, cancelled) { done, total ->
                            progress?.invoke(200L + done * 800L / total, 1000L)
                        }
                    }
                }
            } catch (e: IOException) {
                // An IOException without a message still yields a readable error.
                return "Couldn't copy the folder: ${e.message ?: "write error"}"
            }
            if (fillProblem != null) return fillProblem
            val header = cardHeader(cardFile) ?: return "Couldn't add the card."
            val error = adoptNew(library, copy,
                Card(copy.id, trimmed, kind, now(), null, header.second, newIdentity(), false))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }
}
