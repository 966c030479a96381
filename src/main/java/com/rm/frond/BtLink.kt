package com.rm.frond

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Runs the bundled btvirt program, which serves the Bluetooth radio on a socket in the app's
 * no-backup folder. start() is idempotent: it leaves a running program alone.
 */
object BtLink {
  private const val PROGRAM = "libbtvirt.so"
  private const val SERVER = "bt-server-bredr"
  private const val TAG = "Frond"

  private val lock = Any()
  private var program: Process? = null

  private fun folder(context: Context) = File(context.noBackupFilesDir, "bt")

  fun available(context: Context) =
      File(context.applicationInfo.nativeLibraryDir, PROGRAM).canExecute()

  fun running() = synchronized(lock) { program?.alive() == true }

  /**
   * Starts the radio if its program isn't already running; returns the socket path, or null
   * when the radio isn't available.
   */
  fun start(context: Context): String? = synchronized(lock) {
    val address = File(folder(context), SERVER).path
    // A live program keeps its socket, so a second copy is never started.
    program?.let { if (it.alive()) return address }
    program = null
    val exec = File(context.applicationInfo.nativeLibraryDir, PROGRAM)
    if (!exec.canExecute()) return null
    // Runs before the new program starts, so an old process or socket file can't collide with it.
    clean(context) // stops leftover btvirt processes and clears the socket folder
    val radio = folder(context)
    radio.mkdirs()
    val child: Process
    try {
      child = ProcessBuilder(exec.path, "-s" + radio.path)
          .redirectErrorStream(true)
          .start()
    } catch (e: IOException) {
      Log.w(TAG, "bluetooth: btvirt didn't start: $e")
      return null
    }
    program = child
    // The output must be read continuously; otherwise a full pipe could stall btvirt.
    Thread({ watch(child) }, "FrondBtRadio").apply { isDaemon = true }.start()
    Log.i(TAG, "bluetooth: radio on $address")
    return address
  }

  fun stop() = synchronized(lock) {
    program?.destroy()
    program = null
  }

  /** Logs the program's output until it exits, then forgets the process. */
  private fun watch(process: Process) {
    try {
      process.inputStream.bufferedReader().forEachLine { Log.i(TAG, "btvirt: $it") }
    } catch (_: IOException) {
    }
    val status = try {
      process.waitFor()
    } catch (_: InterruptedException) {
      return
    }
    Log.i(TAG, "bluetooth: btvirt stopped ($status)")
    synchronized(lock) {
      // A later start may already hold a newer process, which must not be forgotten.
      if (program === process) program = null
    }
  }

  /** Cleans up leftovers on a background thread when no radio process is held. */
  fun cleanLater(context: Context) {
    Thread({
      synchronized(lock) {
        // A held process means a radio is in use, and cleaning would kill it.
        if (program == null) clean(context)
      }
    }, "FrondBtClean").apply { isDaemon = true }.start()
  }

  /**
   * Stops processes of this app's user whose command line is the bundled program under this
   * package, then empties the socket folder.
   */
  private fun clean(context: Context) {
    val ours = Os.getuid()
    val marker = "/${context.packageName}-"
    for (process in File("/proc").listFiles().orEmpty()) {
      val pid = process.name.toIntOrNull() ?: continue
      // Processes of other users, or ones whose stat fails, are skipped.
      if (runCatching { Os.stat(process.path).st_uid }.getOrNull() != ours) continue
      val command = try {
        // cmdline is NUL-separated; the first field is the executable path.
        process.resolve("cmdline").readBytes().toString(Charsets.UTF_8).substringBefore('\u0000')
      } catch (_: IOException) {
        continue
      }
      // A command matches only when it ends with the program name and contains the package name
      // followed by a dash.
      if (command.endsWith("/$PROGRAM") && marker in command) {
        runCatching { Os.kill(pid, OsConstants.SIGTERM) }
      }
    }
    folder(context).listFiles()?.forEach { it.delete() }
  }

  private fun Process.alive() = try {
    // exitValue throws while the process is still running.
    exitValue()
    false
  } catch (_: IllegalThreadStateException) {
    true
  }
}
