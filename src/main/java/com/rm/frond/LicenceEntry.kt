/*
 * Holds one licence record: the files it covers, a name, and the licence text.
 */
package com.rm.frond

data class LicenceEntry(
    val files: List<String>,
    val name: String,
    val licence: String,
)
