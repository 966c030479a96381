package com.rm.frond

/** Splits a spooled text print job into pages of fixed-width lines, and reads the printer module's status
 *  and port lines. */
object PrintJob {
    /** Size of a page in character cells. */
    const val COLUMNS = 80
    const val LINES_PER_PAGE = 66

    /** Characters drawn for bytes 0x80 through 0x9F. */
    private val high = intArrayOf(
        0x20AC, 0xFFFD, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
        0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0x2666, 0x2663, 0x2665,
        0x2660, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
        0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0xFFFD, 0x017E, 0x0178,
    )

    /** The printer module's status line, as read by [parseStatus]. [idleMs] is -1 when it is not known. */
    data class Status(
        val valid: Boolean = false,
        val attached: Boolean = false,
        val state: String = "",
        val last: String = "",
        val error: String = "",
        val bytes: Long = 0,
        val idleMs: Long = -1,
        val receiving: Long = 0,
    ) {
        /** A job counts as received once bytes have arrived and nothing has come for [PAUSE_MS]. */
        val received: Boolean get() = valid && attached && bytes > 0 && idleMs >= PAUSE_MS
    }

    /** Idle time after which a job is taken as finished. */
    const val PAUSE_MS = 3000L

    /**
     * Matches the tail of the status line: mode, state, byte count, an optional receiving count,
     * last and idle. Only idle may be negative, and any text before the fields is allowed.
     */
    private val pattern = Regex(
        "(attached|off) (\\S+) bytes=(\\d+)(?: receiving=(\\d+))? last=(\\S+) idle=(-?\\d+)\\s*\$",
    )

    /** A port line, as read by [parsePort]. `ip` is empty while there is no address. */
    data class Port(
        val valid: Boolean = false,
        val port: String = "",
        val powered: Boolean = false,
        val linkUp: Boolean = false,
        val ip: String = "",
    )

    /** Reads a port line: the port name first, then for `wifi` whether it is powered, its link and its address. */
    fun parsePort(message: String): Port {
        // Dropping empty words lets runs of spaces separate words too.
        val words = message.trim().split(' ').filter { it.isNotEmpty() }
        val first = words.firstOrNull() ?: return Port()
        // Any other first word gives an invalid Port, as does an empty line.
        if (first != "off" && first != "printer" && first != "wifi") return Port()

        // "none" stands for no address yet.
        val ip = words.firstOrNull { it.startsWith("ip=") }?.substringAfter("ip=").orEmpty().let {
            if (it == "none") "" else it
        }

        // For `off` and `printer` the rest of the line is ignored, so no address is kept.
        if (first != "wifi") {
            return Port(valid = true, port = first)
        }
        return Port(
            valid = true,
            port = first,
            powered = words.getOrNull(1) == "powered",
            linkUp = words.contains("link=up"),
            ip = ip,
        )
    }

    /** What a wireless screen says about the port; null unless it is a valid `wifi` report. */
    fun wifiReadout(state: Port): String? {
        if (!state.valid || state.port != "wifi") return null
        // A link that is up wins over the powered flag.
        if (state.linkUp) return if (state.ip.isEmpty()) "Connected" else "Connected, ${state.ip}"
        if (state.powered) return "Not connected"
        return "Waiting for the Dana"
    }

    /** Reads the module's status line. The text before the matched fields becomes [Status.error]. */
    fun parseStatus(message: String): Status {
        val match = pattern.find(message) ?: return Status()
        // When the receiving field is absent its group is an empty string, so it reads as 0 below.
        val (mode, state, bytes, receiving, last, idle) = match.destructured
        // Digits beyond the range of Long fail toLongOrNull and fall back to the defaults.
        return Status(
            valid = true,
            attached = mode == "attached",
            state = state,
            last = last,
            error = message.substring(0, match.range.first).trim(),
            bytes = bytes.toLongOrNull() ?: 0,
            idleMs = idle.toLongOrNull() ?: -1,
            receiving = receiving.toLongOrNull() ?: 0,
        )
    }

    /** Whether a device gets a printer row: it has a USB printer or a USB WiFi port. */
    fun rowShown(device: Device): Boolean = device.usbPrinter || device.usbWifi

    /** What the module's radio shows, given its state text and whether the radio is on. */
    fun moduleReadout(state: String, radioOn: Boolean): String? {
        if (!radioOn) return "Off"
        if (state.trim() == "off") return "Waiting for the Dana"
        // With the prefix, parsePort always gives a valid `wifi` Port, so a readout is always
        // returned here.
        return wifiReadout(parsePort("wifi $state"))
    }

    /** Pages of lines. [reason] carries the sentence to show when [renderable] is false. */
    class Pages(val renderable: Boolean, val reason: String, val pages: List<List<String>>)

    /** Largest font size, in points, at which [COLUMNS] by [LINES_PER_PAGE] cells fit the given area, with the
     *  glyph advance and line spacing given as fractions of the font size. */
    fun fontSize(
        widthPt: Float,
        heightPt: Float,
        advance: Float = 0.6f,
        spacing: Float = 1.2f,
    ): Float = minOf(widthPt / (COLUMNS * advance), heightPt / (LINES_PER_PAGE * spacing))

    /** Reason given when a job cannot be shown as pages. */
    const val NOT_TEXT = "Only the Generic printer profile can be shown as pages"

    /** Splits the first [size] bytes of a spooled text job into pages of lines. */
    fun render(data: ByteArray, size: Int = data.size): Pages {
        // An empty job gives zero pages and is still renderable.
        val pages = ArrayList<List<String>>()
        var page = ArrayList<String>()
        var line = StringBuilder()       // the line being filled
        var column = 0                   // cells used
        var text = false                 // whether the line holds anything
        var touched = false              // whether anything has been written since the last form feed

        // A full page is pushed only when one more line arrives, so a page never exceeds 66 lines
        // and a job that fills a page exactly adds no empty page.
        fun finishLine() {
            if (page.size >= LINES_PER_PAGE) {
                // A line past the last one starts a new page.
                pages.add(page)
                page = ArrayList()
            }
            page.add(line.toString())
            line = StringBuilder()
            column = 0
            text = false
        }

        var index = 0
        while (index < size) {
            // Masking reads the signed byte as 0 to 255.
            when (val given = data[index].toInt() and 0xFF) {
                // CR LF counts as one line end.
                0x0D -> {
                    if (index + 1 < size && (data[index + 1].toInt() and 0xFF) == 0x0A) index++
                    finishLine()
                }
                0x0A -> finishLine()
                // A form feed ends the page; an unfinished line is kept first.
                0x0C -> {
                    // A line end just before the form feed has already finished the line, so no
                    // blank line is added. Consecutive form feeds still add empty pages.
                    if (text) finishLine()
                    pages.add(page)
                    page = ArrayList()
                    touched = false
                    // Skips the `touched = true` below, so bytes after the last form feed decide
                    // whether a final page is added.
                    index++
                    continue
                }
                0x09 -> {
                    if (column >= COLUMNS) finishLine()
                    // Moves to the next multiple of 8. For example, column 13 gets 3 spaces and
                    // stops at 16. Column 79 reaches 80, never past it.
                    val stop = (column / 8 + 1) * 8
                    line.append(" ".repeat(stop - column))
                    column = stop
                    text = true
                }
                else -> {
                    // Other control bytes and DEL cannot be laid out as text.
                    if (given < 0x20 || given == 0x7F) return Pages(false, NOT_TEXT, emptyList())
                    // Wrapping before the write keeps a line at 80 cells. The 81st character
                    // starts the next line.
                    if (column >= COLUMNS) finishLine()
                    when {
                        given < 0x7F -> line.append(given.toChar())
                        // Indices 0 to 31 match the 32 entries of [high].
                        given < 0xA0 -> line.appendCodePoint(high[given - 0x80])
                        given == 0xA0 -> line.append(' ')
                        else -> line.append(given.toChar())
                    }
                    column++
                    text = true
                }
            }
            touched = true
            index++
        }
        // Keeps a last line that has no line end.
        if (text) finishLine()
        // The last page is added only if something followed the last form feed.
        if (touched && page.isNotEmpty()) pages.add(page)
        return Pages(true, "", pages)
    }
}
