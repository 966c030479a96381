/*
 * Creates folders and files inside a document tree the user granted, through the platform's
 * DocumentsContract calls. Each host holds one document ID in the tree. folder makes a child
 * directory and returns a host for it, and file makes a child document and opens it for writing.
 * Start from root, which uses the tree's own ID.
 */
package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.io.OutputStream

/**
 * [CardFiles.HostFolder] over a document tree the user picked with the system picker.
 */
class DocumentHost(
    private val resolver: ContentResolver,
    private val tree: Uri,
    private val id: String,
) : CardFiles.HostFolder {

    /**
     * Builds this host's document URI under the tree, then has the provider create the child
     * there. A null result is thrown as an IOException.
     */
    private fun create(mime: String, name: String): Uri {
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, id)
        return DocumentsContract.createDocument(resolver, parent, mime, name)
            ?: throw IOException("Couldn't create $name there.")
    }

    override fun folder(name: String): CardFiles.HostFolder =
        DocumentHost(resolver, tree, DocumentsContract.getDocumentId(create(DocumentsContract.Document.MIME_TYPE_DIR, name)))

    override fun file(name: String): OutputStream {
        val doc = create("application/octet-stream", name)
        // Mode "wt" opens the document for writing and truncates it.
        return resolver.openOutputStream(doc, "wt") ?: throw IOException("Couldn't write $name there.")
    }

    companion object {
        fun root(resolver: ContentResolver, tree: Uri) =
            DocumentHost(resolver, tree, DocumentsContract.getTreeDocumentId(tree))
    }
}
