package com.rm.frond

import java.io.File

/** Rewrites the card's links without the given slot. */
internal suspend fun unlinkError(model: RunningModel, id: String, dir: File, slot: Int): String? = Cards.setLinks(
	model.sessions,
	id,
	CardChoices.linksWithout(model.sessions, id, Cards.SlotRef(dir, slot)),
	dir,
)
