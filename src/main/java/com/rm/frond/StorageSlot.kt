package com.rm.frond

/**
 * One physical storage slot: a Card slot or the Memory Stick.
 * [commandPrefix] prefixes the commands aimed at this slot.
 */
data class StorageSlot(
    val id: Int,
    val label: Int,
    val kind: String,
    val families: List<CardFamily> = emptyList(),
) {
    val stick get() = kind == "memory-stick"
    val title get() = if (stick) "Memory Stick" else "Card ${label}"
    /**
     * Id 0 gives "sd-" and 2 gives "sd2-"; every other id, including 1, gives "ms-".
     */
    val commandPrefix get() = when (id) {
        0 -> "sd-"
        2 -> "sd2-"
        else -> "ms-"
    }
}
