package com.rm.frond.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rm.frond.Device
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets
import com.rm.frond.SdCard

private fun firstToggle(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setFirstToggle(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun secondToggle(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setSecondToggle(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/** The slot's card name, faded when the slot isn't the current one and the card state is known. */
@Composable
fun cardSlotName(model: RunningModel, shown: RunningModel.SlotShown, current: Boolean) {
  val name = if (model.state == SdCard.State.UNKNOWN) "Not known" else shown.name
  val color = if (!current && model.state != SdCard.State.UNKNOWN) faded else Color.Unspecified
  Text(name, color = color)
}

@Composable
fun cardStateMarker(model: RunningModel) {
  Marker(
    if (model.state == SdCard.State.INSERTED) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.outlineVariant
  )
}

@Composable
fun cardLinkedText(shown: RunningModel.SlotShown) {
  val where: String = if (shown.linkedHolder == null) {
    shown.linked + " is free"
  } else {
    shown.linked + " is in " + shown.linkedHolder
  }
  Text(where)
}

/** Asks for where to create a new card image, named after the card type. */
private fun launchNewCard(launcher: ManagedActivityResultLauncher<String, Uri?>, model: RunningModel, device: Device) {
  // Order matters: the Pro check comes first, so its name wins even on a memory stick device.
  val fileName: String = when {
    model.memoryStickPro -> "Memory Stick Pro.img"
    device.memoryStick -> "Memory Stick.frondms"
    else -> "SD card.img"
  }
  launcher.launch(fileName)
}

@Composable
fun cardProtectSwitch(writeProtected: Boolean?, model: RunningModel, enabled: Boolean) {
  Switch(
    checked = writeProtected == true,
    onCheckedChange = remember(model) {
      { checked: Boolean ->
        model.job("Changing protection", "Couldn't change write protection") {
          it.protect(checked)
        }
      }
    },
    enabled = enabled,
  )
}

// ---------- Display ----------

@Composable
private fun DisplaySheet(model: RunningModel, state: RunningBarState, actions: RunningBarActions) {
  val device = model.device
  // Keyed on Unit, so the microphone and camera are read once when the sheet enters composition,
  // not on each recomposition.
  LaunchedEffect(Unit) {
    model.readMicrophone()
    model.readCamera()
  }
  val rows = RunningSheets.displayRows(device)
  MachineDisplayRows(device, model.settings, true) { settings -> model.changeSettings(settings) }
  if (RunningSheets.DisplayRow.ROTATE in rows) {
    SheetAction("Rotate") {
      actions.closeSheet()
      model.rotate()
    }
  }
  if (RunningSheets.DisplayRow.SPEED in rows) {
    MachineSpeedRow(model.settings, true) { settings -> model.changeSettings(settings) }
  }
  if (RunningSheets.DisplayRow.CAMERA in rows) CameraRow(model)
  Header("Audio", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
  for (row in RunningSheets.audioRows(device)) when (row) {
    // The switch is on only when the device has sound and sound is on. The new value is ignored
    // because the action flips the current state.
    RunningSheets.AudioRow.SOUND -> MachineSwitchRow("Sound", device.sound && state.sound, true, device.sound) { _ ->
      actions.toggleSound()
    }
    RunningSheets.AudioRow.MICROPHONE -> MicrophoneRow(model)
    RunningSheets.AudioRow.AUDIO_PREVIEW -> MachineAudioPreviewRow(device, model.settings, true, "Applies at next start") { settings ->
      model.changeSettings(settings)
    }
  }
}
