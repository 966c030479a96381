package com.rm.frond.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets

/** The Zaurus's lid: the words `zaurus-lid` takes, and how each is shown. */
private val zaurusLids = listOf("open" to "Open", "closed" to "Closed", "view" to "Turned over")

/** The CompactFlash network cards a Zaurus can be given. */
private val zaurusCfCards = listOf("off" to "None", "wifi" to "Wi-Fi card", "ethernet" to "Ethernet card")

/** The buttons of the Zaurus's remote control on its audio jack. */
private val zaurusRemoteKeys = listOf(
    "play" to "Play", "stop" to "Stop", "previous" to "Previous", "next" to "Next",
    "volume-down" to "Volume −", "volume-up" to "Volume +",
)

/** The PC Cards the HP 360LX's adapter can hold. */
private val hpPcCards = listOf("off" to "None", "modem" to "Modem", "ethernet" to "Ethernet")

/** The keys of the HP 360LX's panel beside its screen. */
private val hpPanelKeys = listOf(
    "start" to "Start", "calendar" to "Calendar", "contacts" to "Contacts", "tasks" to "Tasks",
    "inbox" to "Inbox", "word" to "Word", "excel" to "Excel",
)

/** The application keys of a SIBO Psion, above its keyboard. */
private val siboKeys = listOf(
    "system" to "System", "data" to "Data", "word" to "Word", "agenda" to "Agenda",
    "time" to "Time", "world" to "World", "calc" to "Calc", "sheet" to "Sheet",
)

/**
 * The machine's own hardware, below the Connections sheet's links: the Treo's phone radio, the
 * Zodiac's cradle, the Clié's game controller, the Zaurus's lid, battery cover, audio jack, cards,
 * USB flash drive, update mode and PC Link, the HP 360LX's PC Card and panel keys, the Geofox's
 * modem, the Psion's case and the SIBO Psion's keys and barcodes. Each change is a request to the
 * core, and each row shows what the core reports back.
 */
@Composable
internal fun MachineControls(model: RunningModel, state: RunningBarState, actions: RunningBarActions) {
    val device = model.device
    // Each read asks only when the device has that hardware. The phone, modem, PC Cards, case, update
    // mode and game controller were read when the machine connected.
    LaunchedEffect(Unit) {
        model.readCradle()
        model.readZaurusHardware()
        model.readZaurusRemote()
        model.readZaurusSdFamily()
        model.readZaurusCfNetwork()
        model.readZaurusUsbDrive()
    }
    val shown = device.phoneRadio || device.zodiac || device.clieGamepad || device.zaurus || device.hp360lx ||
        device.epoc || device.sibo
    if (!shown) return
    Header("Hardware", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
    if (device.phoneRadio) PhoneRows(model)
    if (device.zodiac) {
        val cradle = model.cradleAttached
        MachineSwitchRow("In the cradle", cradle == true, true, enabled = cradle != null) { model.changeCradle(it) }
    }
    if (device.clieGamepad) {
        val gamepad = model.gamepad
        MachineSwitchRow("Game controller", gamepad == "on", true, enabled = gamepad != null) { model.changeGamepad(it) }
    }
    if (device.zaurus) ZaurusRows(model, state, actions)
    if (device.hp360lx) {
        val adapter = model.hpCfSocket
        MachineSwitchRow("PC Card adapter in the CF slot", adapter == "pc-card", true, enabled = adapter != null) {
            model.changeHpCfSocket(it)
        }
        if (adapter == "pc-card") {
            MachineChoiceRow("PC Card", model.hpPcCard ?: "off", hpPcCards.map { it.first }, ::hpPcCardName, true) {
                when (it) {
                    "modem" -> model.changeHpPcCard(true)
                    "ethernet" -> model.changeHpEthernet(true)
                    else -> model.changeHpPcCard(false)
                }
            }
        }
        KeyButtons("Panel keys", hpPanelKeys) { model.pressHpPanelKey(it) }
    }
    if (device.geofox) {
        val modem = model.geofoxModem
        MachineSwitchRow("PC Card modem", modem == "modem", true, enabled = modem != null) { model.changeGeofoxModem(it) }
    } else if (device.epoc) {
        val case = model.psionCase
        MachineSwitchRow("Case open", case == "open", true, enabled = case != null) { model.changePsionCase(it) }
    }
    if (device.sibo) {
        KeyButtons("Application keys", siboKeys) { model.siboKey(it) }
        if (device.workabout) BarcodeRow(model)
    }
}

private fun hpPcCardName(card: String) = hpPcCards.firstOrNull { it.first == card }?.second ?: card

/** The Treo's radio, its SIM and the signal it is given. */
@Composable
private fun PhoneRows(model: RunningModel) {
    val phone = model.phone
    val switching = model.phonePowerTarget
    MachineSwitchRow("Phone radio", switching ?: (phone?.powered == true), true, enabled = phone != null && switching == null) {
        model.changePhonePower(it)
    }
    // The SIM changes only while the radio is off.
    MachineSwitchRow(
        "SIM card", phone?.simInserted == true, true,
        enabled = phone?.simInserted != null && !phone.powered && switching == null,
    ) { model.changePhoneSim(it) }
    if (phone != null) {
        MachineChoiceRow("Signal", phone.signal, (0..5).toList(), { if (it == 1) "1 bar" else "$it bars" }, true) {
            model.changePhoneSignal(it)
        }
    }
}

@Composable
private fun ZaurusRows(model: RunningModel, state: RunningBarState, actions: RunningBarActions) {
    model.zaurusLid?.let { lid ->
        MachineChoiceRow("Lid", lid, zaurusLids.map { it.first }, { word -> zaurusLids.firstOrNull { it.first == word }?.second ?: word }, true) {
            model.changeZaurusLid(it)
        }
    }
    val door = model.zaurusDoorLocked
    MachineSwitchRow("Battery cover locked", door == true, true, enabled = door != null) { model.changeZaurusDoor(it) }
    MachineSwitchRow("Headphones", model.settings.headphonesIn, true) { model.changeZaurusHeadphones(it) }
    val remote = model.zaurusRemoteAttached
    MachineSwitchRow("Remote control", remote == true, true, enabled = remote != null) { model.changeZaurusRemote(it) }
    if (remote == true) KeyButtons("Remote", zaurusRemoteKeys) { model.tapZaurusRemote(it) }
    model.zaurusMmc?.let { mmc ->
        MachineChoiceRow("SD slot card", mmc, listOf(false, true), { if (it) "MMC" else "SD" }, true) {
            model.changeZaurusSdFamily(it)
        }
    }
    model.zaurusCfNetwork?.let { card ->
        MachineChoiceRow("CF network card", card, zaurusCfCards.map { it.first }, { word -> zaurusCfCards.firstOrNull { it.first == word }?.second ?: word }, true) {
            model.changeZaurusCfNetwork(it)
        }
    }
    val image = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.insertZaurusUsbDrive(uri)
    }
    when (model.zaurusUsbDriveAttached) {
        true -> ListItem(
            headlineContent = { Text("USB flash drive") },
            supportingContent = { Text("Attached") },
            trailingContent = { TextButton(onClick = { model.ejectZaurusUsbDrive() }) { Text("Eject") } },
        )
        false -> ListItem(
            headlineContent = { Text("USB flash drive") },
            supportingContent = { Text("None") },
            trailingContent = { TextButton(onClick = { image.launch(arrayOf("*/*")) }) { Text("Insert image") } },
        )
        null -> {}
    }
    if (model.zaurusUpdateMode == true) {
        ListItem(
            headlineContent = { Text("Update mode") },
            supportingContent = { Text("Restarts the Zaurus to update its system") },
            modifier = Modifier.clickableRow { model.startUpdateMode() },
        )
    }
    // PC Link takes the USB port, so it opens only while the cable and a drive leave it free.
    val free = RunningSheets.ZaurusUsbMode.portFree(model.zaurusUsbCable, model.zaurusUsbDriveAttached)
    ListItem(
        headlineContent = { Text("PC Link…") },
        supportingContent = if (free) null else ({ Text("The USB port is in use") }),
        modifier = if (free) Modifier.clickableRow {
            actions.closeSheet()
            model.openPcLink(true, { state.sound }) { actions.filesOpen(model.pcLink != null) }
        } else Modifier,
    )
}

/** A row of buttons, each pressing one key of [keys] (the word the core takes, its label). */
@Composable
private fun KeyButtons(title: String, keys: List<Pair<String, String>>, press: (String) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            FlowRow {
                keys.forEach { (key, label) -> TextButton(onClick = { press(key) }) { Text(label) } }
            }
        },
    )
}

/** The Workabout's barcode: typed in a dialog, then read by the machine as if scanned. */
@Composable
private fun BarcodeRow(model: RunningModel) {
    var open by remember { mutableStateOf(false) }
    ListItem(headlineContent = { Text("Barcode…") }, modifier = Modifier.clickableRow { open = true })
    if (!open) return
    var value by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { open = false },
        title = RunningSheetsSingletons.enterBarcodeText,
        text = { OutlinedTextField(value, { value = it }, label = RunningSheetsSingletons.barcodeText, singleLine = true) },
        confirmButton = {
            TextButton(
                onClick = { open = false; model.siboBarcode(value.trim(), false) },
                enabled = value.isNotBlank(),
                content = RunningSheetsSingletons.enterTextButton,
            )
        },
        dismissButton = { TextButton(onClick = { open = false }, content = RunningSheetsSingletons.cancelBarcodeTextButton) },
    )
}

/**
 * A SIBO Psion's SSD drives, in the Storage sheet: the door, what each slot holds (the images in the
 * machine's cards folder) and a new blank SSD. The core refuses a change of SSD while the door is
 * shut.
 */
@Composable
internal fun SiboSsdRows(model: RunningModel) {
    LaunchedEffect(Unit) { model.siboStorage() }
    val ssd = model.siboSsd
    Header("SSD drives", Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))
    MachineSwitchRow("Door open", ssd.open, true) { model.siboStorage("door", if (it) "open" else "closed") }
    for ((slot, image) in listOf("a" to ssd.a, "b" to ssd.b)) {
        MachineChoiceRow("Slot ${slot.uppercase()}", image, listOf("") + ssd.cards, { it.ifEmpty { "Empty" } }, true) {
            if (it.isEmpty()) model.siboStorage("remove", slot) else model.siboStorage("insert", "$slot $it")
        }
    }
    var naming by remember { mutableStateOf(false) }
    ListItem(headlineContent = { Text("New SSD…") }, modifier = Modifier.clickableRow { naming = true })
    if (!naming) return
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { naming = false },
        title = RunningSheetsSingletons.newSsdText,
        text = { OutlinedTextField(name, { name = it }, label = RunningSheetsSingletons.nameText, singleLine = true) },
        confirmButton = {
            TextButton(
                onClick = { naming = false; model.siboStorage("new", name.trim()) },
                enabled = name.isNotBlank(),
                content = RunningSheetsSingletons.createTextButton,
            )
        },
        dismissButton = { TextButton(onClick = { naming = false }, content = RunningSheetsSingletons.cancelCreateTextButton) },
    )
}
