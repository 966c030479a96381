package com.rm.frond.ui

import android.net.Uri
import org.json.JSONObject

/**
 * Equality compares files by JSONObject identity, which lacks value equals.
 */
internal data class InstallerChoice(
    val uri: Uri,
    val name: String,
    val profile: Long,
    val device: String,
    val files: List<JSONObject>,
)
