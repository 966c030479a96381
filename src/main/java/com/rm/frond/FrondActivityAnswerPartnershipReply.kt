/*
 * Sends activesync-answer with the encoded yes/no choice over link, timeout 10.
 */
package com.rm.frond

internal fun FrondActivity.answerPartnershipReply(
    setUp: Boolean,
): ControlLink.Reply = link.request(
    "activesync-answer",
    PartnershipQuestion.answer(setUp),
    timeout = 10,
)
