/*
 * Holds a Dana view setup (keyboard mode, zoom, pan offsets and pointer mode) and writes it as a
 * space-separated argument string or as a JSON object that from reads back.
 */
package com.rm.frond

import org.json.JSONObject

data class DanaView(
  val keyboard: DanaKeyboard = DanaKeyboard.AUTO,
  val zoom: DanaZoom = DanaZoom.FIT,
  val panX: Double = 0.0,
  val panY: Double = 0.0,
  val pointer: DanaPointer = DanaPointer.TOUCH
) {
  fun argument() = "keyboard=${keyboard.arg} zoom=${zoom.arg} pan-x=$panX pan-y=$panY pointer=${pointer.arg}"
  fun json(): JSONObject = JSONObject().put("keyboard", keyboard.arg).put("zoom", zoom.arg)
    .put("panX", panX).put("panY", panY).put("pointer", pointer.arg)

  companion object {
    // Each field that is missing or invalid falls back to the matching field of the fallback view.
    fun from(json: JSONObject?, fallback: DanaView = DanaView()) = if (json == null) fallback else DanaView(
      DanaKeyboard.entries.firstOrNull { it.arg == json.optString("keyboard") } ?: fallback.keyboard,
      DanaZoom.entries.firstOrNull { it.arg == json.optString("zoom") } ?: fallback.zoom,
      pan(json.optDouble("panX", fallback.panX), 560.0) ?: fallback.panX,
      pan(json.optDouble("panY", fallback.panY), 160.0) ?: fallback.panY,
      DanaPointer.entries.firstOrNull { it.arg == json.optString("pointer") } ?: fallback.pointer
    )

    // Returns null for NaN, infinite or out-of-range values, so from uses the fallback. pan-x
    // allows 0 to 560 and pan-y 0 to 160, so a stored panX of 600 falls back.
    internal fun pan(value: Double, maximum: Double) = value.takeIf { it.isFinite() && it in 0.0..maximum }
  }
}
