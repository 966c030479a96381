package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    internal val activity: ModelHost,
    private val databases: PalmDatabases?,
) : FilesModel {

    /** The card picker's contents: its title, the choices offered, the one selected and the current one. */
    class Picker(
        val title: String,
        val choices: List<CardChoices.Choice>,
        val selected: String?,
        val current: String?,
    )

    var apps: List<PalmDatabases.Info> by mutableStateOf(emptyList())
        private set
    var appsNote: String? by mutableStateOf(null)
        private set

    var installedPrograms: List<String> by mutableStateOf(emptyList())
        private set

    /** Works out, off the main thread, which machines the picker's selected card can be linked to. */
    fun startPickerLink() {
        val p = picker ?: return
        val id = p.selected ?: return
        val dir = machineDir ?: return
        activity.lifecycleScope.launch {
            pickerLinking = withContext(Dispatchers.IO) {
                // Cards.cards is read on the IO thread; the result is stored into pickerLinking
                // only after it returns.
                val card = Cards.cards.first { it.id == id }
                card to CardChoices.linkMachines(card.id, dir)
            }
        }
    }

    /** Removes the link of the card shown in slot [i], then refreshes. */
    fun unlink(i: Int) {
        val dir = machineDir ?: return
        val id = shownOf(i).linkId ?: return
        // Only one job runs at a time: busy is set on the main thread before launching, so a
        // second call made before this one finishes returns here.
        if (busy != null) return
        busy = "Unlinking"
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                // Only IOException becomes an alert; any other exception escapes the coroutine.
                try { Cards.unlink(id, dir, i); null } catch (e: IOException) {
                    e.message ?: "Something went wrong."
                }
            }
            busy = null
            if (error != null) alert = "Couldn't unlink the card" to error
            refresh()
        }
    }

    /** Links [card] to each of [machines], then reopens the picker on that card. */
    fun linkFromPicker(card: Cards.Card, machines: List<Cards.SlotRef>) {
        // Cleared before the machineDir check, so the link choice closes even when nothing is
        // done.
        pickerLinking = null
        val dir = machineDir ?: return
        activity.lifecycleScope.launch {
            // Names of the machines that got linked before any failure.
            val linked = ArrayList<String>()
            val error = withContext(Dispatchers.IO) {
                try {
                    for (machine in machines) {
                        Cards.link(card, machine, dir)
                        linked.add(machine.name)
                    }
                    null
                } catch (e: IOException) {
                    e.message ?: "Something went wrong."
                }
            }
            if (error != null) {
                alert = "Couldn't link the card" to error
            } else if (linked.isNotEmpty()) {
                note = linked.joinToString(", ") + " now linked to " + card.name
            }
            // The picker is reopened on failure too, so it shows whatever links now exist.
            openPicker(card.id)
            refresh()
        }
    }

    /** Runs [work] against the handheld's databases while showing [label] as busy; a failure is
     * shown under [failTitle]. */
    fun palm(label: String, failTitle: String, work: (PalmDatabases) -> Unit) {
        val d = databases ?: return
        // Skipped entirely, with no alert, while another job runs or waiting() holds.
        if (busy != null || waiting()) return
        busy = label
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try { work(d); null } catch (e: IOException) {
                    e.message ?: "Something went wrong."
                }
            }
            busy = null
            if (error != null) alert = failTitle to error
        }
    }

    /** Installs the files behind [uris], then reloads the app list. */
    fun install(uris: List<Uri>) {
        val d = databases ?: return
        if (uris.isEmpty() || busy != null || waiting()) return
        busy = "Installing"
        activity.lifecycleScope.launch {
            // What was installed last, used as the note when there was a single file.
            var installed = ""
            val result = withContext(Dispatchers.IO) {
                val batch = InstallBatch(this@RunningModel, d)
                for (uri in uris) installed = batch.install(uri)
                batch.result()
            }
            busy = null
            val summary = result.summary()
            if (summary != null) {
                alert = "Couldn't install" to summary
            } else {
                note = if (uris.size == 1) {
                    installed
                } else if (device.installsToCard) {
                    "${uris.size} files copied to the SD card"
                } else {
                    "${uris.size} applications installed"
                }
            }
            loadApps()
        }
    }

    /**
     * waiting() isn't consulted here, so installFrondBench can still return without acting when
     * this is true.
     */
    val canInstallFrondBench: Boolean get() = databases != null && busy == null

    /** Installs FrondBench onto the handheld, then reloads the app list. */
    fun installFrondBench() {
        val d = databases ?: return
        if (busy != null || waiting()) return
        busy = "Installing"
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                // firstNotNullOfOrNull stops at the first error, so later files are not installed,
                // while earlier ones stay on the handheld.
                listOf(
                    "frondbench-source.pdb",
                    "frondbench-doc.pdb",
                    "frondbench.prc",
                ).firstNotNullOfOrNull { file ->
                    val bytes = BundledResource(file)?.let { gzipDecompress(it) }
                    if (bytes == null) {
                        "The bundled " + file + " is missing. Run tools/fetch-bin.sh and build again."
                    } else try {
                        PalmDatabases.put(d, file, bytes)
                        null
                    } catch (e: IOException) {
                        e.message ?: "Something went wrong."
                    }
                }
            }
            busy = null
            if (error != null) alert = "Couldn't install" to error
            else note = "FrondBench installed"
            loadApps()
        }
    }

    /** Reads the list of databases on the handheld, unless a debugger is being waited for. */
    fun loadApps() {
        val d = databases ?: return
        // While waiting for gdb, apps and appsNote keep their last values.
        if (waitingForGdb) return
        activity.lifecycleScope.launch {
            var message: String? = null
            // On failure apps becomes empty and appsNote gets the message; a successful read
            // clears appsNote back to null.
            apps = withContext(Dispatchers.IO) {
                try { PalmDatabases.listing(d) } catch (e: IOException) {
                    message = e.message ?: "Something went wrong."; emptyList()
                }
            }
            appsNote = message
        }
    }

}
