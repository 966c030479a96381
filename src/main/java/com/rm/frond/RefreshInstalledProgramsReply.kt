/*
 * Sends the winmo-apps request over the control link with timeout 10.
 */
package com.rm.frond

internal suspend fun refreshInstalledProgramsReply(control: ControlLink): ControlLink.Reply = control.request("winmo-apps", timeout = 10L)
