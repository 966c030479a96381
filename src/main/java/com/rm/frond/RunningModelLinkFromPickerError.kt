/*
 * Passes the model's sessions and the card id to Cards.setLinksFolders, with moved as a list it
 * can add to, and returns its optional message.
 */
package com.rm.frond

import java.io.File

suspend fun linkFromPickerError(
    model: RunningModel,
    card: Cards.Card,
    machines: List<File>,
    dir: File,
    moved: MutableList<String>,
): String? = Cards.setLinksFolders(model.sessions, card.id, machines, dir, moved)
