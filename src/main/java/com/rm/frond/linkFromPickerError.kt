/*
 * Forwards the sessions, card id, machines, directory and moved list to Cards.setLinks, returning
 * its result unchanged.
 */
package com.rm.frond

import java.io.File

private suspend fun linkFromPickerError(
    model: RunningModel,
    card: Cards.Card,
    machines: List<Cards.SlotRef>,
    dir: File,
    moved: MutableList<String>,
): String? = Cards.setLinks(model.sessions, card.id, machines, dir, moved)
