package com.rm.frond

/** The ways a game's memory card can be supplied. */
enum class CardChoice { LINK, COPY, NONE }
