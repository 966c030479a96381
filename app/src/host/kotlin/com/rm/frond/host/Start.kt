package com.rm.frond.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.rm.frond.LinkStore
import com.rm.frond.shadows.ShadowPhoneCamera
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: the host's part only (Robolectric stands in for the phone). It launches HomeActivity,
 * then runs the steps given in -Dsteps (separated by '|'), and after each prints the texts on the screen and
 * writes a PNG of it (-Dshots, default target/shots). A step is:
 *   TEXT              tap the control whose text or content description is TEXT (TEXT#2: the second match;
 *                     a label beside a switch taps the switch)
 *   long:TEXT         long-press it
 *   type:TEXT         type TEXT into the focused field (or the first text field); where the focus is on a view
 *                     that takes text by itself (the emulator's screen), as the soft keyboard commits it
 *   typefile:PATH     type the text of file PATH, waiting up to 60 s for it (e.g. a code another run shows)
 *   back              press Back
 *   key:CODE          a key press (android.view.KeyEvent code, e.g. 96 for BUTTON_A)
 *   pick:PATH         answer the open document picker with the file or folder PATH (a folder picker gets
 *                     a tree URI of HostDocuments); pick:PATH;PATH… answers a picker of several files
 *   cancel            dismiss the open document picker
 *   grant / deny      answer the open permission request
 *   open:CLASS k=v,…  start the app's activity CLASS with these extras (true/false as booleans, else strings)
 *   restart           end every activity and start the app again
 *   slide:VALUE       move the first slider on the screen to VALUE, as a drag that ends there
 *   wait:MS           let the app work for MS milliseconds
 *   time:MS           the same, with the app's clock running too, so that its timers and delays fire
 *   waitfor:TEXT      let the app work until TEXT is on the screen (at most 120 s), e.g. what another run does
 * When the app starts one of its own activities, it is brought up as Android would; when it finishes, the one
 * below comes back. -Dfiles=DIR keeps the app's data folder in DIR across runs; pictures the app saves go to
 * -Dpictures=DIR (else Robolectric's external storage), each printed as it is made, and pages printed through the
 * print service go to -Dprints=DIR as PDFs (stubs/robolectric's ShadowPrintManager). The link engine's discovery
 * stays on loopback (127.255.255.255); -Dlinkport=PORT gives it that TCP port, so two runs at once pair
 * over 127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()
    private val shots = File(System.getProperty("shots") ?: "target/shots")

    @Test fun run() {
        keepData()
        keepLinksLocal()
        HostDocuments.install()
        HostDisk.install()
        HostPictures.install()
        // The phone's camera: stubs/robolectric's ShadowPhoneCamera
        ShadowPhoneCamera.install()
        // As on the phone, the app's native libraries (libbtvirt.so, a program, among them) are in nativeLibraryDir.
        ApplicationProvider.getApplicationContext<android.content.Context>().applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        shots.mkdirs()
        launch(home())
        show(0, "start")
        val steps = (System.getProperty("steps") ?: "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            try {
                perform(step)
            } catch (e: Throwable) {
                if (e is AssertionError || e is IllegalStateException && e.message?.contains("node") == true) {
                    println("!! step '$step': ${e.message?.lineSequence()?.first()}")
                } else throw e
            }
            show(i + 1, step)
        }
        while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
    }

    private fun keepData() {
        val dir = System.getProperty("files")?.takeIf { it.isNotEmpty() } ?: return
        val target = File(dir).absoluteFile.apply { mkdirs() }
        val data = ApplicationProvider.getApplicationContext<android.content.Context>().dataDir
        data.deleteRecursively()
        Files.createSymbolicLink(data.toPath(), target.toPath())
    }

    /**
     * Keeps the link engine on this machine: before the app starts, its identity.json (made now if
     * missing) gets the loopback discovery address and, with -Dlinkport=PORT, that TCP port.
     */
    private fun keepLinksLocal() {
        val folder = LinkStore.folder(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir)
        if (LinkStore.readIdentity(folder) == null) LinkStore(folder).run { open(android.os.Build.MODEL ?: "Android"); close() }
        val file = File(folder, "identity.json")
        val json = JSONObject(file.readText()).put("discovery", "127.255.255.255")
        System.getProperty("linkport")?.takeIf { it.isNotEmpty() }?.let { json.put("port", it.toInt()) }
        LinkStore.writePrivate(file, json)
    }

    private fun perform(step: String) {
        when {
            step == "back" -> top.onBackPressedDispatcherOrLegacy()
            step == "restart" -> {
                while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
                launch(home())
            }
            step == "cancel" -> answerPicker(null)
            step == "grant" || step == "deny" -> answerPermissions(step == "grant")
            step.startsWith("pick:") && ';' in step ->
                answerPicker(step.removePrefix("pick:").split(';').map { File(it).absoluteFile })
            step.startsWith("pick:") -> answerPicker(File(step.removePrefix("pick:")).absoluteFile)
            step.startsWith("typefile:") -> {
                val file = File(step.removePrefix("typefile:"))
                val end = System.currentTimeMillis() + 60_000
                while (!file.exists() && System.currentTimeMillis() < end) settle(500)
                perform("type:" + file.readText().trim())
            }
            step.startsWith("type:") && top.window.decorView.findFocus().let { it != null && it.onCheckIsTextEditor() &&
                it !is androidx.compose.ui.platform.ViewRootForTest } &&
                // A field tapped in a dialog over the screen takes the text instead
                compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes().isEmpty() ->
                // A view that takes text by itself (the emulator's screen) gets it as the soft keyboard commits it:
                // one key event that carries the characters
                top.dispatchKeyEvent(KeyEvent(android.os.SystemClock.uptimeMillis(), step.removePrefix("type:"),
                    android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
            step.startsWith("type:") -> {
                val focused = compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes()
                val field = if (focused.isNotEmpty()) compose.onAllNodes(isFocused() and hasSetTextAction())[0]
                    else compose.onAllNodes(hasSetTextAction())[0]
                field.performTextInput(step.removePrefix("type:"))
            }
            step.startsWith("key:") -> {
                val code = step.removePrefix("key:").toInt()
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            step.startsWith("slide:") -> compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(step.removePrefix("slide:").toFloat()) }
            step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
            step.startsWith("time:") -> repeat((step.removePrefix("time:").toLong() / 20).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                // The compositions' delays run on the compose rule's clock, not the looper's
                compose.mainClock.advanceTimeBy(20, ignoreFrameDuration = true)
                follow()
                Thread.sleep(20)
            }
            step.startsWith("waitfor:") -> {
                val text = step.removePrefix("waitfor:")
                val end = System.currentTimeMillis() + 120_000
                while (compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isEmpty()) {
                    if (System.currentTimeMillis() > end) throw AssertionError("'$text' never came on the screen")
                    settle(250)
                }
            }
            step.startsWith("open:") -> {
                val parts = step.removePrefix("open:").split(' ', limit = 2)
                val intent = Intent().setComponent(ComponentName("com.rm.frond", "com.rm.frond." + parts[0]))
                parts.getOrNull(1)?.split(',')?.forEach {
                    val (k, v) = it.split('=', limit = 2)
                    v.toBooleanStrictOrNull()?.let { b -> intent.putExtra(k.trim(), b) } ?: intent.putExtra(k.trim(), v)
                }
                launch(intent)
            }
            step.startsWith("long:") -> node(step.removePrefix("long:")).performTouchInput { longClick() }
            // An item below the fold of a scrolling list or menu is scrolled to first, as a user would
            else -> node(step).also { runCatching { it.performScrollTo() } }.performClick()
        }
        settle(400)
    }

    private fun node(spec: String): SemanticsNodeInteraction {
        val hash = spec.lastIndexOf('#')
        val index = if (hash > 0) spec.substring(hash + 1).toIntOrNull() else null
        val text = if (index != null) spec.substring(0, hash) else spec
        for (exact in listOf(true, false)) {
            val matcher = hasText(text, substring = !exact) or hasContentDescription(text, substring = !exact)
            val all = compose.onAllNodes(matcher, useUnmergedTree = true)
            val count = all.fetchSemanticsNodes().size
            if (count > 0) {
                // Tap what the user would: the clickable node that holds the text
                val n = all[((index ?: 1) - 1).coerceIn(0, count - 1)]
                return clickableAncestor(n)
            }
        }
        throw AssertionError("nothing on the screen reads '$text'")
    }

    private fun clickableAncestor(n: SemanticsNodeInteraction): SemanticsNodeInteraction {
        var node: SemanticsNode? = n.fetchSemanticsNode()
        while (node != null) {
            val id = node.id
            if (node.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)) {
                return compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("id $id") { it.id == id }, true)[0]
            }
            node = node.parent
        }
        // A label beside a switch (a row that isn't clickable itself): tap the nearest switch or
        // button that shares an ancestor with it, as the user would. An icon with no label is a button
        // that takes the touch itself (the bar's Record key): tap it.
        if (n.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text) == null) return n
        node = n.fetchSemanticsNode().parent
        while (node != null) {
            val near = clickableIn(node)
            if (near != null) return compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("id ${near.id}") { it.id == near.id }, true)[0]
            node = node.parent
        }
        return n
    }

    private fun clickableIn(node: SemanticsNode): SemanticsNode? =
        node.children.firstNotNullOfOrNull {
            if (it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)) it else clickableIn(it)
        }

    /** Answers a picker of several documents with [files], as ClipData. */
    private fun answerPicker(files: List<File>) {
        val shadow = shadowOf(top)
        val request = pickerRequest(shadow) ?: throw AssertionError("no document picker is open")
        val clip = android.content.ClipData.newRawUri(null, Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** The open picker's request: the app's starts of its own activities, which Robolectric lists there too, are passed over. */
    private fun pickerRequest(shadow: org.robolectric.shadows.ShadowActivity) =
        generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.component?.packageName != "com.rm.frond" }

    private fun answerPicker(file: File?) {
        val shadow = shadowOf(top)
        val request = pickerRequest(shadow) ?: throw AssertionError("no document picker is open")
        val tree = request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE && file?.isDirectory == true
        val data = file?.let { Intent().setData(if (tree) HostDocuments.treeUri(it) else Uri.fromFile(it)) }
        shadow.receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    private var answered: Any? = null

    private fun home() = Intent().setComponent(ComponentName("com.rm.frond", "com.rm.frond.HomeActivity"))

    private fun answerPermissions(grant: Boolean) {
        val shadow = shadowOf(top)
        val request = shadow.lastRequestedPermission?.takeIf { it !== answered }
            ?: throw AssertionError("no permission request is open")
        answered = request
        if (grant) shadowOf(top.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 }
        // Answered as the permission controller would, so that the activity may ask again afterwards.
        val asked = shadow.peekNextStartedActivityForResult()?.intent
        if (asked?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            shadow.nextStartedActivityForResult
            shadow.receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        } else top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Runs the main looper while the app's threads work; follows activities that start and finish. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    private fun follow() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        while (true) {
            val started = app.nextStartedActivity ?: break
            if (started.component?.packageName == "com.rm.frond") {
                println("-> ${started.component?.shortClassName} ${started.extras?.keySet()?.joinToString { "$it=${started.extras?.get(it)}" } ?: ""}")
                launch(started)
            } else println("-> opened outside the app: $started")
        }
        while (stack.isNotEmpty() && (top.isFinishing || top.isDestroyed)) {
            val gone = stack.removeAt(stack.size - 1)
            if (!gone.get().isDestroyed) gone.pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
        }
        if (stack.isEmpty()) launch(home())
    }

    private fun show(n: Int, step: String) {
        println("== $n: $step  [${top.javaClass.simpleName}]")
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        for (root in roots) print(root, "  ")
        val decor = top.window.decorView
        if (decor.width > 0 && decor.height > 0) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            for (root in roots) {
                val view = (root.root as? androidx.compose.ui.node.RootForTest)?.let { it as? View }?.rootView ?: continue
                if (view !== decor && view.width > 0) {
                    val at = IntArray(2).also { view.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
                }
            }
            val file = File(shots, "step-%02d.png".format(n))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val c = node.config
        val parts = ArrayList<String>()
        c.getOrNull(SemanticsProperties.Text)?.forEach { parts.add(it.text) }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts.add("[${it.text}]") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts.add("($it)") }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts.add("<$it>") }
        c.getOrNull(SemanticsProperties.Selected)?.let { if (it) parts.add("<selected>") }
        if (c.contains(SemanticsProperties.Disabled)) parts.add("<disabled>")
        if (parts.isNotEmpty()) println(indent + parts.joinToString(" "))
        for (child in node.children) print(child, indent)
    }

    private fun Activity.onBackPressedDispatcherOrLegacy() {
        if (this is androidx.activity.ComponentActivity) onBackPressedDispatcher.onBackPressed() else onBackPressed()
    }
}
