/*
 * Two requests run one after another, "hp-cf-socket" then "hp-pc-card", paired in that order.
 */
package com.rm.frond

import kotlin.Pair

private suspend fun hpCardsReplies(link: ControlLink): Pair<ControlLink.Reply, ControlLink.Reply> =
    link.request("hp-cf-socket", timeout = 10) to link.request("hp-pc-card", timeout = 10)
