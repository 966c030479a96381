package com.rm.frond.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rm.frond.R
import com.rm.frond.RunningBar
import com.rm.frond.RunningMenu
import com.rm.frond.RunningSheets
import com.rm.frond.SdCard
import com.rm.frond.SyncProtocol

/** The drawable for a card icon in the bar. */
private fun cardIconRes(icon: RunningSheets.CardIcon): Int = when (icon) {
  RunningSheets.CardIcon.IN -> R.drawable.ic_card_in
  RunningSheets.CardIcon.OUT -> R.drawable.ic_card_out
  RunningSheets.CardIcon.EJECTED -> R.drawable.ic_card_ejected
  RunningSheets.CardIcon.NONE -> R.drawable.ic_card_none
}

/**
 * The running screen's top bar: back, name and status, quick-action buttons and the overflow
 * menu, or a small handle while the bar is hidden. Open sheets, the printer prompt and the menu
 * dialogs are layered over it.
 */
@Composable
internal fun RunningBarView(state: RunningBarState, actions: RunningBarActions) {
  FrondTheme(dark = true) {
    // The menu, an open sheet or a live modal are passed along so the bar can stay up for them.
    val menuOpen = state.menuOpen
    val sheetOpen = state.sheet != null
    // Dialog, busy box, card file browser and log count as modal; MenuDialogs draws each of them.
    val modal =
      state.dialog != null ||
        state.model?.let { it.busy != null || it.path != null || it.log != null } == true
    val barHides =
      RunningBar.autoHides(
        state.mode,
        state.shown,
        menuOpen,
        sheetOpen,
        modal,
      )
    // The effect sits inside the if, so when the bar stops auto-hiding it leaves composition and
    // any pending autoHide is cancelled.
    if (barHides) {
      // Restarts whenever the user touches the bar or whatever holds it up changes.
      LaunchedEffect(
        state.touches,
        menuOpen,
        sheetOpen,
        modal,
      ) {
        autoHideAfterDelay(actions)
      }
    }

    val model = state.model
    Box(
      modifier = if (state.sheet != null) Modifier.fillMaxSize() else Modifier,
      contentAlignment = Alignment.TopStart,
    ) {
      if (state.shown) Bar(state, actions) else Handle(actions, Modifier.align(Alignment.TopCenter))

      state.sheet?.let { SheetLayer(it, state, actions) }

      if (model != null) {
        // The prompt appears when either the printer jobs or the IR printer is present, printer
        // jobs first.
        val prompts = listOfNotNull(model.printer?.jobs, model.irPrinter)
        if (prompts.isNotEmpty()) {
          // Follows what is on screen: the bar's height while shown, a fixed 24 dp while only the
          // handle is.
          val barHeight = if (state.shown) RunningBar.heightDp(state.portrait).dp else 24.dp
          PrinterPrompt(prompts, barHeight) { actions.openSheet(RunningSheets.Sheet.CONNECTIONS) }
        }
      }
    }

    // Outside the Box and outside the shown check, so these dialogs stay up while the bar is
    // hidden.
    MenuDialogs(state, actions)
    // The core's ActiveSync partnership question waits for an answer; it can't be dismissed.
    if (state.partnership) {
      AlertDialog(
        onDismissRequest = {},
        title = RunningIcons.activeSyncTitle,
        text = RunningIcons.activeSyncQuestion,
        confirmButton = { TextButton(onClick = { actions.answerPartnership(true) }, content = RunningIcons.setUp) },
        dismissButton = {
          TextButton(onClick = { actions.answerPartnership(false) }, content = RunningIcons.connectAsGuest)
        },
      )
    }
  }
}

@Composable
private fun Bar(state: RunningBarState, actions: RunningBarActions) {
  val iconSize = if (state.portrait) 40.dp else 36.dp
  Surface(
    color = MaterialTheme.colorScheme.surfaceContainer,
    modifier =
      Modifier.fillMaxWidth().height(RunningBar.heightDp(state.portrait).dp).pointerInput(Unit) {
        // Keyed on Unit, so the gesture handler keeps the first state object it captured and is
        // not restarted on recomposition; this relies on the same RunningBarState instance being
        // passed for the bar's lifetime.
        awaitPointerEventScope { countTouches(state) }
      },
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      BarButton(actions.back, iconSize) { RunningIcons.chevronLeft() }
      Column(Modifier.weight(1f)) {
        Text(
          state.name,
          style = MaterialTheme.typography.titleSmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // A running sync shows its status in place of the subtitle.
        Text(
          state.syncStatus ?: state.subtitle,
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
        )
      }
      val device = state.device
      if (state.keyboardKey) BarButton(actions.keyboard, iconSize) { RunningIcons.keyboard() }
      // The record key is held down for as long as the finger stays on it.
      if (device?.voiceKey == true) {
        Box(
          Modifier.size(iconSize).pointerInput(Unit, pressRecorder(actions)),
          contentAlignment = Alignment.Center,
        ) {
          RunningIcons.record()
        }
      }
      val sync = device?.let { SyncProtocol.forDevice(it) }?.takeIf { SyncProtocol.startsFromBar(device) }
      if (sync != null) {
        BarButton(actions.startSync, iconSize) {
          Icon(
            painterResource(if (sync == SyncProtocol.ACTIVE_SYNC) R.drawable.ic_activesync else R.drawable.ic_hotsync),
            contentDescription = sync.label,
          )
        }
      }
      // Quick sheet buttons offered for the connected device.
      if (device != null) {
        // Only APPLICATIONS and CARD get a button here; any other sheet from barSheets is skipped.
        for (slot in RunningSheets.barSheets(device)) {
          when (slot) {
            RunningSheets.Sheet.APPLICATIONS ->
              BarButton(
                onClick = { actions.openSheet(slot) },
                size = iconSize,
              ) {
                RunningIcons.applications()
              }
            RunningSheets.Sheet.CARD ->
              BarButton(onClick = { actions.openSheet(slot) }, size = iconSize) {
                val model = state.model
                // Without a model the card state is unknown.
                val icon =
                  if (!device.cardSupported) {
                    RunningSheets.CardIcon.IN
                  } else {
                    RunningSheets.cardIcon(
                      model?.state ?: SdCard.State.UNKNOWN,
                      model?.slotShown?.linked != null,
                    )
                  }
                Icon(painterResource(cardIconRes(icon)), contentDescription = "Storage")
              }
            else -> Unit
          }
        }
      }
      if (state.soundKey) {
        BarButton(actions.toggleSound, iconSize) {
          Icon(
            painterResource(if (state.sound) R.drawable.ic_volume_up else R.drawable.ic_volume_off),
            contentDescription = if (state.sound) "Mute" else "Unmute",
          )
        }
      }
      if (state.powerKey) BarButton(actions.power, iconSize) { RunningIcons.power() }
      Box {
        BarButton(actions.openMenu, iconSize) { RunningIcons.ellipsisVertical() }
        // The dropdown is anchored in this Box and exists only while the bar is shown, which is
        // why an open menu keeps the bar from hiding.
        Menu(state, actions)
      }
    }
  }
}

/**
 * A bar button of a fixed size.
 */
@Composable
private fun BarButton(onClick: () -> Unit, size: Dp, content: @Composable () -> Unit) {
  IconButton(onClick = onClick, modifier = Modifier.size(size), content = content)
}

@Composable
private fun Menu(state: RunningBarState, actions: RunningBarActions) {
  // Without a device or model no menu is drawn, even if menuOpen is set.
  val device = state.device ?: return
  val model = state.model ?: return
  val menuRows =
    RunningMenu.rows(
      device,
      RunningMenu.State(
        model.hold,
        model.keyboard,
        !model.beam.active,
        model.microphone,
        model.network,
        model.busy != null,
      ),
    )

  DropdownMenu(expanded = state.menuOpen, onDismissRequest = { state.menuOpen = false }) {
    // Needs at least one row, since first() throws on an empty list.
    var previousGroup = menuRows.first().group
    for (row in menuRows) {
      // Divider between groups.
      if (row.group != previousGroup) {
        HorizontalDivider()
        previousGroup = row.group
      }
      // The menu is closed before the row acts, so it is gone before a confirmation dialog opens.
      DropdownMenuItem(
        text = {
          Text(
            row.label,
            color =
              if (row.destructive) MaterialTheme.colorScheme.error else Color.Unspecified,
          )
        },
        // Rows with a value show it at the trailing end.
        trailingIcon =
          row.value?.let { value ->
            {
              Text(
                value,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
          },
        enabled = row.enabled,
        onClick = {
          state.menuOpen = false
          when (row.id) {
            // These rows ask for confirmation in a dialog first.
            RunningMenu.Id.RESET, RunningMenu.Id.HARD_RESET, RunningMenu.Id.NETWORK ->
              state.dialog = row.id
            else -> actions.menuRow(row.id)
          }
        },
      )
    }
  }
}

/**
 * Dialogs raised by the model and the menu: busy and alert boxes, the file browsers,
 * confirmations, toasts and the log.
 */
@Composable
private fun MenuDialogs(state: RunningBarState, actions: RunningBarActions) {
  // Without a device or model none of these dialogs are drawn, including a pending confirmation in
  // state.dialog.
  val device = state.device ?: return
  val model = state.model ?: return
  BusyDialog(model)
  AlertBox(model)
  CardPickerDialogs(model)
  val context = LocalContext.current
  // Card file browser; Back at the root leaves files, elsewhere it goes up one level.
  if (model.path != null) {
    val snackbarHost = remember { SnackbarHostState() }
    // Tells the host while the file browser is open.
    DisposableEffect(Unit) {
      // This sits inside the if, so the browser closing (path back to null) disposes it and
      // reports false.
      actions.filesOpen(true)
      onDispose { actions.filesOpen(false) }
    }
    // Reads the live path at call time.
    val goUp = remember(model) {
      { if (model.path == "/") model.leaveFiles() else model.up() }
    }
    // Back and outside taps go through goUp, so they step up a level instead of closing the
    // browser outright.
    Dialog(onDismissRequest = goUp, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      Surface(Modifier.fillMaxSize()) {
        CardFilesScreen(model, snackbarHost)
      }
    }
  }
  // Opening the card file browser closes the open sheet.
  LaunchedEffect(model.path != null) { if (model.path != null) actions.closeSheet() }
  // Opening the internal file browser closes the open sheet.
  LaunchedEffect(model.internal != null) { if (model.internal != null) actions.closeSheet() }
  // The Zaurus's PC Link page; Back goes up a folder, and at the top closes the link.
  model.pcLink?.let { link ->
    Dialog(onDismissRequest = link::back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      Surface(Modifier.fillMaxSize()) { ZaurusPcLinkScreen(model) }
    }
  }
  model.internal?.let { internal ->
    val snackbarHost = remember { SnackbarHostState() }
    val goUp = remember(internal) { { internal.leaveFiles() } }
    Dialog(onDismissRequest = goUp, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      Surface(Modifier.fillMaxSize()) { CardFilesScreen(internal, snackbarHost) }
    }
    // Alerts from the internal file browser.
    internal.alert?.let { (title, message) ->
      AlertDialog(
        onDismissRequest = { internal.alert = null },
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = { internal.alert = null }) { Text("OK") } },
      )
    }
    // Notes from the internal file browser are shown once as a toast.
    LaunchedEffect(internal.note) {
      // Clearing the note relaunches this effect with null, which does nothing; setting the same
      // text again later shows it again because the key goes from null back to the text.
      internal.note?.let { note ->
        Toast.makeText(context, note, Toast.LENGTH_SHORT).show()
        internal.note = null
      }
    }
  }
  PsionFilesWindow(model, actions)
  // Notes from the model are shown once as a toast.
  LaunchedEffect(model.note) {
    // Clearing the note relaunches this effect with null, which does nothing; setting the same
    // text again later shows it again because the key goes from null back to the text.
    model.note?.let { note ->
      Toast.makeText(context, note, Toast.LENGTH_SHORT).show()
      model.note = null
    }
  }
  state.dialog?.let { dialog ->
    when (dialog) {
      // Each confirmation clears state.dialog before calling the model, so the dialog is gone even
      // if the call throws.
      RunningMenu.Id.RESET ->
        ResetDialog(device, { state.dialog = null }, { state.dialog = null; model.reset() })
      RunningMenu.Id.HARD_RESET ->
        HardResetDialog(device, { state.dialog = null }, { option ->
          state.dialog = null
          model.hardReset(option)
        })
      RunningMenu.Id.NETWORK ->
        NetworkDialog(model.network, { state.dialog = null }, { mode ->
          state.dialog = null
          model.changeNetwork(mode)
        })
      else -> Unit
    }
  }
  model.log?.let { log ->
    // Full-screen log; Back or Close dismisses.
    Dialog(
      onDismissRequest = { model.log = null },
      properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
      Surface(Modifier.fillMaxSize()) { LogScreen(log) { model.log = null } }
    }
  }
}

/**
 * The small handle at the top that brings back a hidden bar.
 */
@Composable
private fun Handle(actions: RunningBarActions, modifier: Modifier = Modifier) {
  // The 96 by 40 dp touch area is larger than the 72 by 20 dp tab drawn inside it, so the handle
  // is easier to hit.
  Box(
    modifier =
      modifier
        .width(RunningBar.HANDLE_TOUCH_WIDTH_DP.dp)
        .height(RunningBar.HANDLE_TOUCH_HEIGHT_DP.dp)
        .semantics {
          contentDescription = "Show bar"
          // Makes the gesture reachable by accessibility services.
          onClick {
            actions.show()
            // Returning true reports the accessibility click as handled.
            true
          }
        }.pointerInput(Unit) {
          // awaitEachGesture runs the handler again for every new gesture.
          awaitEachGesture { detectTap(actions) }
        },
    contentAlignment = Alignment.TopCenter,
  ) {
    // Only the bottom corners are rounded, as the tab sits flush against the top edge.
    Box(
      Modifier.width(72.dp)
        .height(20.dp)
        .background(
          MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.8f),
          RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp),
        ),
      contentAlignment = Alignment.Center,
    ) {
      Box(
        Modifier.width(28.dp)
          .height(3.dp)
          .background(MaterialTheme.colorScheme.onSurfaceVariant, RoundedCornerShape(2.dp)),
      )
    }
  }
}
