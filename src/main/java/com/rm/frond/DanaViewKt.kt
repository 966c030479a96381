/*
 * Helpers that match both Dana device ids, detect an enabled physical alphabetic keyboard and
 * format environment text.
 */
package com.rm.frond

fun Device.isDana() = id == "alphasmart-dana" || id == "alphasmart-dana-wireless"

internal fun hasDanaHardwareKeyboard(devices: List<DanaKeyboardDevice>) =
  devices.any { !it.virtual && it.alphabetic && it.enabled }

fun danaEnvironment(density: Float, physical: Boolean) =
  "density=$density physical=${if (physical) "on" else "off"}"
