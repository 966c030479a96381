package com.rm.frond

/** One flash layout: a NOR capacity, its header offset and the card identity it reports. */
data class FirmwareVariant(
    val id: String,
    val norSize: Long,
    val headerOffset: Long,
    val cardName: String,
    val manufacturer: String,
    val companyId: Long,
    val halId: Long,
    val cardEndsAtEof: Boolean,
    val fastAudioNorMd5: String? = null,
    val powerSupported: Boolean = true,
)
