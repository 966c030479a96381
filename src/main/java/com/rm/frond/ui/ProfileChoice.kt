package com.rm.frond.ui

/** A profile that can be chosen: its id and name. */
internal data class ProfileChoice(val id: Long, val name: String)
