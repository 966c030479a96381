package com.rm.frond

private val SHORTCUTS = listOf("/PALM/Launcher", "/DCIM")

// Applies every setting that differs between old and next onto cur,
// skipping those the device does not support.
fun mergeSettingsChange(
    cur: MachineSettings,
    old: MachineSettings,
    next: MachineSettings,
    device: Device
): MachineSettings {
    // Starts from cur, so a field equal in old and next keeps cur's value: cur.speed 2, old and
    // next 1, result 2.
    var res = cur
    with(next) {
        if (size != old.size)
            res = res.copy(size = size)
        if (smoothing != old.smoothing)
            res = res.copy(smoothing = smoothing)
        if (showMips != old.showMips)
            res = res.copy(showMips = showMips)
        if (contrast != old.contrast)
            // Any contrast change also sets contrastSet true; unchanged contrast leaves
            // contrastSet as cur has it.
            res = res.copy(contrast = contrast, contrastSet = true)
        if (speed != old.speed)
            res = res.copy(speed = speed)
        // Without the device flag, cur keeps its value even when next differs; screenOnly,
        // fastAudio, recordKey and headphonesIn work the same way.
        if (sound != old.sound && device.sound)
            res = res.copy(sound = sound)
        if (showKeyboard != old.showKeyboard)
            res = res.copy(showKeyboard = showKeyboard)
        if (screenOnly != old.screenOnly && device.screenOnlyChoice)
            res = res.copy(screenOnly = screenOnly)
        if (jogControls != old.jogControls)
            res = res.copy(jogControls = jogControls)
        if (jogLandscape != old.jogLandscape)
            res = res.copy(jogLandscape = jogLandscape)
        if (barMode != old.barMode)
            res = res.copy(barMode = barMode)
        if (fastAudio != old.fastAudio && device.lowLatencyAudio)
            res = res.copy(fastAudio = fastAudio)
        if (rumble != old.rumble)
            res = res.copy(rumble = rumble)
        if (psionModel != old.psionModel)
            res = res.copy(psionModel = psionModel)
        if (device.voiceKey && recordKey != old.recordKey)
            res = res.copy(recordKey = recordKey)
        if (batteryMode != old.batteryMode)
            res = res.copy(batteryMode = batteryMode)
        if (batteryLevel != old.batteryLevel)
            res = res.copy(batteryLevel = batteryLevel)
        if (batteryCharging != old.batteryCharging)
            res = res.copy(batteryCharging = batteryCharging)
        if (device.headphonesSupported && headphonesIn != old.headphonesIn)
            res = res.copy(headphonesIn = headphonesIn)
    }
    return res
}
