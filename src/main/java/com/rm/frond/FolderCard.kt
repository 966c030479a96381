package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.io.InputStream

/**
 * A host folder made into a card: the folder's tree as [Node]s, the [Plan] measured from it,
 * which card sizes it fits, and filling a new card's filesystem with it.
 */
object FolderCard {

    /** One file or folder of the host tree. [size] is negative when it can't be read. */
    interface Node {
        val name: String
        val isDirectory: Boolean
        val size: Long

        /** The folder's entries; empty for a file. */
        @Throws(IOException::class)
        fun children(): List<Node>

        /** The file's content. */
        @Throws(IOException::class)
        fun open(): InputStream
    }

    /** A tree the user picked through the system's document picker. */
    object Document {

        /** The picked [tree]'s top folder. */
        @Throws(IOException::class)
        fun root(resolver: ContentResolver, tree: Uri): Node {
            val id = DocumentsContract.getTreeDocumentId(tree)
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
            return resolver.query(uri, COLUMNS, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) null
                else DocumentNode(resolver, tree, id, cursor.getString(1).orEmpty(),
                    cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    if (cursor.isNull(3)) -1L else cursor.getLong(3))
            } ?: throw IOException("Couldn't read the folder.")
        }

        private val COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )

        private class DocumentNode(
            private val resolver: ContentResolver,
            private val tree: Uri,
            private val id: String,
            override val name: String,
            override val isDirectory: Boolean,
            override val size: Long,
        ) : Node {
            override fun children(): List<Node> {
                if (!isDirectory) return emptyList()
                val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id)
                val out = ArrayList<Node>()
                (resolver.query(uri, COLUMNS, null, null, null)
                    ?: throw IOException("Couldn't read $name.")).use { cursor ->
                    while (cursor.moveToNext()) {
                        out += DocumentNode(resolver, tree, cursor.getString(0), cursor.getString(1).orEmpty(),
                            cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                            if (cursor.isNull(3)) -1L else cursor.getLong(3))
                    }
                }
                return out
            }

            override fun open(): InputStream =
                resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id))
                    ?: throw IOException("Couldn't read $name.")
        }
    }

    /** What a tree needs on a card: [bytes] in [files] files, or the [problem] that stops it. */
    class Plan(val problem: String?, val bytes: Long, val files: Int)

    /** Walks everything under [root], checking each name and size on the way. */
    @Throws(IOException::class)
    fun measure(root: Node, cancelled: () -> Boolean = { false }): Plan {
        var bytes = 0L
        var files = 0
        var problem: String? = null
        fun walk(folder: Node) {
            for (node in folder.children()) {
                if (problem != null) return
                if (cancelled()) { problem = "Copy cancelled."; return }
                if (!nameUsable(node.name)) { problem = "\"${node.name}\" can't be used on a card."; return }
                if (node.isDirectory) walk(node)
                else if (node.size < 0) problem = "Couldn't read the size of ${node.name}."
                else {
                    bytes += node.size
                    files++
                }
            }
        }
        walk(root)
        return Plan(problem, bytes, files)
    }

    /**
     * Whether [plan] fits a card of [mb] MB. The filesystem's own tables take a fiftieth of the
     * card, and each file may end part way into a cluster of 16 KiB (32 KiB above 64 MB).
     */
    fun fits(plan: Plan, mb: Int): Boolean {
        val card = mb.toLong() shl 20
        val cluster = if (mb <= 64) 16L shl 10 else 32L shl 10
        return plan.bytes + plan.files * cluster + card / 50 <= card
    }

    /** The kinds a folder can be made into. */
    fun kinds(): List<String> = listOf("sd", "ms-pro")

    /**
     * Copies what [root] holds into the top of [fat], reporting bytes against the [plan]'s total.
     * Returns "Copy cancelled." when [cancelled], else null; other failures throw.
     */
    @Throws(IOException::class)
    fun fill(
        fat: FatImage,
        root: Node,
        plan: Plan,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ): String? {
        val total = maxOf(plan.bytes, 1L)
        // A fresh card has nothing of its own, so only names that differ in case alone clash.
        val resolver = CardFiles.Resolver { CardFiles.Decision(CardFiles.Clash.KEEP_BOTH, true) }
        var base = 0L
        try {
            for (node in root.children()) {
                var sent = 0L
                CardFiles.importTree(fat, node, "/", resolver, cancelled) { b ->
                    sent = b
                    progress(base + b, total)
                }
                base += sent
            }
        } catch (_: FatImage.Cancelled) {
            return "Copy cancelled."
        }
        return null
    }

    /** Whether [name] can name a file or folder on a FAT card. */
    fun nameUsable(name: String): Boolean =
        name.isNotEmpty() && name.length <= 255 && name.trimEnd(' ', '.') == name &&
            name.none { it < ' ' || it in "\"*/:<>?\\|" }
}
