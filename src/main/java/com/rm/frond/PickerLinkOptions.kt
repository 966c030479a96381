package com.rm.frond

import java.io.File

/**
 * The card for [id], with the link options it offers for [dir]. Null when the card can't be read.
 */
internal fun pickerLinkOptions(model: RunningModel, id: String, dir: File) =
    Cards.readCard(Cards.entryDir(Cards.libraryFor(model.sessions), id))?.let { card ->
        card to CardChoices.linkOptions(model.sessions, id, dir, dir)
    }
