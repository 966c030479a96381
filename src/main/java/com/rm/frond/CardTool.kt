package com.rm.frond

import java.util.concurrent.atomic.AtomicBoolean

/** JNI bindings to the frondcard conversion tool. */
object CardTool {
    /**
     * Loads the same library as CardStorage. A second load in the same class loader is ignored.
     */
    init { System.loadLibrary("frondcard") }
    /**
     * The caller keeps the cancel flag and can set it from another thread.
     */
    @JvmStatic external fun run(args: Array<String>, listener: CardToolProgress?, cancel: AtomicBoolean): String
    /** Import the [kind] read from [fd] into [dest]. */
    @JvmStatic external fun importFd(fd: Int, kind: String, dest: String?, listener: CardToolProgress?, cancel: AtomicBoolean): String
    /** Export [card] to [fd]. */
    @JvmStatic external fun exportFd(card: String, fd: Int, listener: CardToolProgress?, cancel: AtomicBoolean): String
}
