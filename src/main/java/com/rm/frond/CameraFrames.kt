package com.rm.frond

import android.os.Build
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.invoke.VarHandle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.concurrent.Executor
import kotlin.enums.EnumEntries
import kotlin.math.abs

/**
 * The camera choices for a game — a test pattern, a still picture, or the phone's own
 * camera — and the helpers that write frames into the shared frame file.
 */
object CameraFrames {
  enum class Choice(val label: String) {
    PATTERN("Test pattern"),
    PICTURE("Picture"),
    PHONE("Phone camera"),
  }

  val choices: EnumEntries<Choice> = Choice.entries

  const val FORMAT_RGBA = 2
  const val FORMAT_I420 = 3
  const val FLAG_MIRROR = 1

  const val HEADER_BYTES = 64
  const val CAPACITY = 1280 * 960 * 4

  // First eight bytes of the frame file, marking it as one.
  private val MAGIC = "FrondCam".toByteArray(Charsets.US_ASCII)

  /** The label shown for a choice; the picture choice reads "Picture…". */
  fun choiceLabel(choice: Choice) = if (choice == Choice.PICTURE) "Picture…" else choice.label

  fun rowText(choice: Choice, coreState: String) = when (choice) {
    Choice.PATTERN ->
        if (coreState.startsWith("pattern ")) coreState.removePrefix("pattern ")
        else Choice.PATTERN.label
    else -> choice.label
  }

  /** Whether the core state reports that frames are being fed. */
  fun stillFeeding(coreState: String) = coreState == "frames"

  fun frameBytes(format: Int, width: Int, height: Int) = when (format) {
    FORMAT_RGBA -> width * height * 4
    // I420 uses 1.5 bytes per pixel: 640x480 needs 460800 bytes.
    FORMAT_I420 -> width * height * 3 / 2
    else -> 0
  }

  fun valid(buffer: ByteBuffer): Boolean {
    val frame = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    if (frame.capacity() < HEADER_BYTES + CAPACITY) return false
    if (MAGIC.indices.any { frame.get(it) != MAGIC[it] }) return false
    // Offset 8 holds the layout version and offset 12 the frame capacity; both must match this
    // code.
    return frame.getInt(8) == 1 && frame.getInt(12) == CAPACITY
  }

  /**
   * Publishes a frame into the shared region; returns false for geometry the region can't
   * hold. The sequence at offset 16 is odd while the frame is being written.
   */
  fun write(
    buffer: ByteBuffer,
    format: Int,
    width: Int,
    height: Int,
    rotation: Int,
    flags: Int,
    fill: (ByteBuffer) -> Unit,
  ): Boolean {
    val size = frameBytes(format, width, height)
    if (size <= 0 || size > CAPACITY || width <= 0 || height <= 0) return false
    val frame = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    val frameOffset = HEADER_BYTES
    // Forcing the low bit keeps the value odd even if an earlier write stopped halfway: 4 becomes
    // 5, then 6 once done.
    val sequence = frame.getInt(16) or 1
    frame.putInt(16, sequence)
    // The odd sequence must be visible before any header or pixel bytes change.
    fence()
    frame.putInt(20, format).putInt(24, width).putInt(28, height).putInt(32, rotation)
        .putInt(36, flags)
    frame.position(frameOffset)
    fill(frame)
    // All frame bytes must be visible before the even sequence marks the frame complete.
    fence()
    frame.putInt(16, sequence + 1)
    return true
  }

  // A volatile write and read serve as the fence where VarHandle.fullFence isn't available.
  @Volatile private var barrier = 0

  private fun fence() {
    if (Build.VERSION.SDK_INT >= 33) {
      VarHandle.fullFence()
      return
    }
    barrier = 0
    if (barrier != 0) barrier = 0
  }

  fun putRgba(pixels: IntArray, out: ByteBuffer) {
    for (argb in pixels) {
      // An ARGB int is stored as R, G, B, A bytes.
      out.put((argb shr 16).toByte())
      out.put((argb shr 8).toByte())
      out.put(argb.toByte())
      out.put((argb ushr 24).toByte())
    }
  }

  fun putPlane(
    plane: ByteBuffer,
    rowStride: Int,
    pixelStride: Int,
    width: Int,
    height: Int,
    out: ByteBuffer,
  ) {
    val row = ByteArray(width)
    for (y in 0 until height) {
      val base = y * rowStride
      if (pixelStride == 1) {
        plane.position(base)
        plane.get(row, 0, width)
      } else {
        // Strided planes are gathered byte by byte into one packed row.
        for (x in 0 until width) row[x] = plane.get(base + x * pixelStride)
      }
      out.put(row)
    }
  }

  fun pictureSize(width: Int, height: Int): Pair<Int, Int> {
    if (width <= 0 || height <= 0) return 0 to 0
    // For 2560x1440 the scale is min(1, 0.5, 0.67) = 0.5, giving 1280x720; smaller pictures keep
    // their size.
    val scale = minOf(1.0, 1280.0 / width, 960.0 / height)
    return maxOf(1, (width * scale).toInt()) to maxOf(1, (height * scale).toInt())
  }

  fun sampleSize(width: Int, height: Int): Int {
    val (targetWidth, targetHeight) = pictureSize(width, height)
    var sample = 1
    // Doubles while the halved picture still covers the target; 2560x1440 gives 2.
    while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2
    return sample
  }

  /** Frame rotation from the sensor and display angles; front cameras add the display angle. */
  fun rotation(sensorDegrees: Int, displayDegrees: Int, front: Boolean): Int {
    val degrees =
        if (front) sensorDegrees + displayDegrees else sensorDegrees - displayDegrees + 360
    return degrees % 360
  }

  /** Preview size for the phone source: even sizes within 1280x960, 4:3 preferred, the one
   *  nearest 640x480 in area. */
  fun phoneSize(sizes: List<Pair<Int, Int>>): Pair<Int, Int>? {
    val usable = sizes.filter { (w, h) ->
      w > 0 && h > 0 && w <= 1280 && h <= 960 && w % 2 == 0 && h % 2 == 0
    }
    val fourThirds = usable.filter { (w, h) -> w * 3 == h * 4 }
    val candidates = fourThirds.ifEmpty { usable }
    return candidates.minByOrNull { (w, h) -> abs(w * h - 640 * 480) }
  }

  class FrameFile @Throws(IOException::class) constructor(val path: String) : AutoCloseable {
    private val file = RandomAccessFile(File(path), "rw")
    val buffer: ByteBuffer =
        file.channel.map(
            FileChannel.MapMode.READ_WRITE,
            0,
            HEADER_BYTES.toLong() + CAPACITY,
        )
    /**
     * Checked once at open; an invalid file makes every write return false.
     */
    val valid = CameraFrames.valid(buffer)

    fun write(format: Int, width: Int, height: Int, rotation: Int, flags: Int, fill: (ByteBuffer) -> Unit) =
        valid && CameraFrames.write(buffer, format, width, height, rotation, flags, fill)

    override fun close() = file.close()
  }

  /**
   * Orders camera mode switches: each switch takes a serial from next(), and a queued request
   * is sent only if no later switch has taken a newer serial by the time it runs; otherwise
   * done receives null.
   */
  class Modes(
    private val executor: Executor,
    private val request: (String, Long) -> ControlLink.Reply?,
  ) {
    @Volatile var current = 0
      private set

    fun next(): Int {
      current++
      return current
    }

    fun send(
      choice: Int,
      mode: String,
      timeoutSeconds: Long,
      done: (ControlLink.Reply?) -> Unit = {},
    ) {
      // The serial is compared when the task runs, not when it is queued.
      executor.execute { done(if (choice == current) request(mode, timeoutSeconds) else null) }
    }
  }
}
