/*
 * Retrieves the "psion-case" reply from the control link, timeout 5.
 */
package com.rm.frond

private suspend fun psionCaseReply(link: ControlLink) = link.request("psion-case", timeout = 5)
