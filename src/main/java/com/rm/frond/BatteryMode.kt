package com.rm.frond

// A selectable way the simulated battery reports its level.
enum class BatteryMode(val label: String, val arg: String) {
    /**
     * Each arg matches the leading word BatteryText.spec writes for that mode.
     */
    MAX("Maximum", "max"),
    LEVEL("Set level", "level"),
    HOST("Host battery", "host")
}
