package com.rm.frond

/** Which build of a Psion machine runs: the Revo Plus also came as the US "Mako" model. */
enum class PsionModel(val label: String, val arg: String) {
    STANDARD("Standard", "standard"),
    MAKO("Mako (US)", "mako");

    companion object {
        /** A null or unrecognised argument selects STANDARD. */
        fun byArg(arg: String?) = entries.find { it.arg == arg } ?: STANDARD
    }
}
