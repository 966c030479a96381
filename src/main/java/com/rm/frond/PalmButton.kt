package com.rm.frond

/**
 * Hardware buttons a device can have, by the ids devices list them under.
 */
enum class PalmButton(val id: String) {
    UP("up"), DOWN("down"), LEFT("left"), RIGHT("right"),
    CENTRE("centre"),
    APP1("app1"), APP2("app2"), APP3("app3"), APP4("app4"),
    HOME("home"), MENU("menu"),
    POWER("power"), VOICE("voice"),
    JOG_UP("jog-up"), JOG_DOWN("jog-down"), JOG_PRESS("jog-press"),
    BACK("back");

    /** Its name on [device]; the application buttons take the device's names. */
    fun label(device: Device): String = when (this) {
        UP -> "Up"; DOWN -> "Down"; LEFT -> "Left"; RIGHT -> "Right"
        CENTRE -> "Centre"
        // Relies on APP1 to APP4 staying consecutive; indexes 0 to 3 into the device's names, so a
        // device needs four.
        APP1, APP2, APP3, APP4 -> appNames(device)[ordinal - APP1.ordinal]
        HOME -> "Home"; MENU -> "Menu"
        POWER -> "Power"; VOICE -> "Voice"
        JOG_UP -> "Jog up"; JOG_DOWN -> "Jog down"; JOG_PRESS -> "Jog press"
        BACK -> "Back"
    }

    companion object {
        /**
         * Null for an unlisted id; on() drops such ids.
         */
        fun byId(id: String) = entries.find { it.id == id }

        fun appNames(device: Device): List<String> = device.appNames

        /** The buttons [device] has, in the order it lists them. */
        fun on(device: Device) = device.buttons.mapNotNull(::byId)
    }
}
