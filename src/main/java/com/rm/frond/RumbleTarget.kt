/*
 * Outputs that Rumble can send vibration to, or none.
 */
package com.rm.frond

internal enum class RumbleTarget { CONTROLLER, PHONE, NONE }
