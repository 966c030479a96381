package com.rm.frond

/** One card family of the image whitelist. */
data class CardFamily(
    val family: String,
    val minBytes: Long,
    val maxBytes: Long,
    val sizeRule: String,
    val runtimeSizes: List<Long> = emptyList(),
    val guestQualifiedSizes: List<Long> = emptyList(),
) {
    /** The protocol an image of this family speaks. */
    val protocol: String get() = if (family == "legacy-mmc-spi") "mmc" else "sd"

    /** The family's display name, for messages. */
    val label: String
        get() = when (family) {
            "legacy-mmc-spi" -> "MMC"
            "memory-stick" -> "Memory Stick"
            else -> "SD"
        }

    /** Whether this is the Memory Stick family. */
    val isStick: Boolean get() = family == "memory-stick"

    /** The sizes to offer, in whole MiB: a stick's runtime sizes, otherwise
     *  the SD sizes this family accepts. */
    val sizes: List<Int>
        get() = if (isStick) runtimeSizes.map { (it shr 20).toInt() }
        else Device.SD_SIZES.filter { accepts(it.toLong() shl 20) }

    /** Whether an image of [bytes] fits: whole sectors within the range, one of
     *  the runtime sizes when there are any, and for the legacy fixed-512 rule
     *  a size the CSD can express. */
    fun accepts(bytes: Long): Boolean = bytes > 0 && bytes % 512 == 0L && bytes <= maxBytes && minBytes <= bytes &&
        (runtimeSizes.isEmpty() || bytes in runtimeSizes) && when (sizeRule) {
            "legacy-csd-fixed-512" -> {
                // bytes is already a whole number of sectors here, so the division is exact.
                val blocks = bytes / 512
                // A count of at most 4096 times a power of two from 2^2 to 2^9, exactly.
                val exponent = (0..7).firstOrNull { blocks shr it + 2 <= 4096L }
                // The smallest fitting exponent is enough, since a count not divisible by that
                // power is not divisible by a larger one. For 65536 blocks, exponent is 2: 65536
                // shr 4 is 4096, and 4096 shl 4 gives 65536 back, so it passes. 65537 blocks gives
                // 65536 back and fails.
                exponent != null && blocks >= 4 && (blocks shr exponent + 2) shl (exponent + 2) == blocks
            }
            else -> true
        }
}
