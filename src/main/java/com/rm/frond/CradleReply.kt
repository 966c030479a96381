/*
 * Requests the "cradle-setting" reply from the control link, with timeout 5.
 */
package com.rm.frond

private suspend fun cradleReply(link: ControlLink) = link.request("cradle-setting", timeout = 5)
