package com.rm.frond

import android.content.Context

/** The device groups the picker shows, and the recently started devices. */
object DevicePicker {
    const val RECENT_MAX = 3

    /**
     * Groups follow the order of deviceGroups, and groups with no devices are dropped.
     */
    fun groups(devices: List<Device> = Device.shown): List<Pair<String, List<Device>>> {
        return deviceGroups.mapNotNull { group ->
            // Oldest release first inside each group; the Zodiac 2 sorts after others of its year.
            group to devices.filter { it.group == group }
                .sortedWith(compareBy({ it.released }, { it.id == "tapwave-zodiac-2" }))
        }.filter { it.second.isNotEmpty() }
    }

    /** The recent ids after a start: newest first, capped, no duplicates. */
    fun pushRecent(recent: List<String>, id: String): List<String> =
        (listOf(id) + recent.filterNot { it == id }).take(RECENT_MAX)

    /**
     * Ids that no longer match a device are skipped before the cap is applied.
     */
    fun recent(context: Context, devices: List<Device> = Device.shown): List<Device> =
        parse(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(RECENT, null), devices)

    /** Saved ids that still match a device. */
    fun parse(saved: String?, devices: List<Device>): List<Device> =
        saved.orEmpty().split(",").mapNotNull { id -> devices.find { it.id == id } }.take(RECENT_MAX)

    /**
     * Empty pieces are filtered so an unset preference adds no blank id. For example, recent
     * "a,b,c" after starting b becomes "b,a,c".
     */
    fun remember(context: Context, device: Device) {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val ids = prefs.getString(RECENT, null).orEmpty().split(",").filter { it.isNotEmpty() }
        prefs.edit().putString(RECENT, pushRecent(ids, device.id).joinToString(",")).apply()
    }

    private const val FILE = "device-picker"
    private const val RECENT = "recent"
}
