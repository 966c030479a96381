/*
 * Queries the model's link for "microphone-state"; with no link, yields null without asking.
 */
package com.rm.frond

private suspend fun microphoneReply(model: RunningModel) = model.link?.request("microphone-state", timeout = 10)
