/*
 * Keyboard state comes from a "keyboard-state" request, timeout 30, visible module-wide.
 */
package com.rm.frond

internal suspend fun keyboardReply(link: ControlLink) = link.request("keyboard-state", timeout = 30)
