package com.rm.frond

/**
 * The emulator processes, activities and native libraries, one pair per kind of device.
 *
 * Every caller that must treat all the emulators alike reads from here.
 */
object Emulators {

    /**
     * These are const vals and are inlined, so listing them before their declarations still gives
     * the names, not null.
     */
    val processes = listOf(ARM_PROCESS, M68K_PROCESS)

    /**
     * These three all key on runs68k, so the process, activity and library stay paired.
     */
    fun process(device: Device) = if (device.runs68k) M68K_PROCESS else ARM_PROCESS
    fun activity(device: Device): Class<out FrondActivity> = if (device.runs68k) Frond68kActivity::class.java else FrondActivity::class.java
    fun library(device: Device) = if (device.runs68k) "main68k" else "main"

    const val ARM_PROCESS = ":emulator"
    const val M68K_PROCESS = ":emulator68k"
}
