/*
 * ShadowPhoneCamera.kt: the phone's camera under Robolectric, a stand-in written for this project. Robolectric's
 * CameraManager serves the cameras added to it and opens them, and their sessions configure, but no frame ever
 * comes. Here [ShadowPhoneCamera.install] adds one camera (a back one, its sensor at 90°, YUV_420_888 in the
 * sizes of [ShadowPhoneCamera.SIZES]), and a repeating request feeds each YUV ImageReader among its targets a
 * frame of that reader's size every 33 ms of the looper's clock, until the reader closes: frame n is all grey at
 * level 16 + 8n (mod 224), colourless. ShadowPhoneCameraReader is that ImageReader: Robolectric's native one,
 * whose YUV readers hand out these frames once their surface went out. Both are registered in
 * src/test/resources/robolectric.properties; the start command (and a test) calls install.
 */
package com.rm.frond.shadows

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** A capture session of the camera: its repeating request sends frames. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowPhoneCamera : ShadowCameraCaptureSessionImpl() {
    @Implementation override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val targets = ShadowPhoneCameraReader.open.filter { request.containsTarget(it.surface) }
        val main = Handler(Looper.getMainLooper())
        var n = 0
        main.post(object : Runnable {
            override fun run() {
                val live = targets.filter { it in ShadowPhoneCameraReader.open }
                if (live.isEmpty()) return
                n++
                live.forEach { Shadow.extract<ShadowPhoneCameraReader>(it).deliver(n) }
                main.postDelayed(this, 33)
            }
        })
        return 1
    }

    companion object {
        /** The camera's YUV_420_888 sizes, as a phone lists them. */
        val SIZES = listOf(1920 to 1440, 1920 to 1080, 1280 to 960, 1280 to 720, 800 to 600, 640 to 360, 320 to 240)

        /** Adds the phone's one camera to Robolectric's CameraManager, as camera "0". */
        fun install() {
            val traits = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(traits).run {
                set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .apply { SIZES.forEach { (w, h) -> addOutputSize(ImageFormat.YUV_420_888, Size(w, h)) } }.build())
            }
            val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
            Shadow.extract<ShadowCameraManager>(cameras).addCamera("0", traits)
        }
    }
}

/**
 * An ImageReader as Robolectric's native one, but a YUV_420_888 one whose surface was handed out hands out the
 * camera's frames instead, the newest waiting.
 */
@Implements(ImageReader::class, callNativeMethodsByDefault = true)
class ShadowPhoneCameraReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frame = AtomicReference<Image?>()

    @Implementation override fun getSurface(): Surface =
        super.getSurface().also { if (reader.imageFormat == ImageFormat.YUV_420_888) open += reader }

    @Implementation protected fun acquireNextImage(): Image? =
        if (reader in open) frame.getAndSet(null) else reflector(Real::class.java, reader).acquireNextImage()

    @Implementation protected fun close() {
        open.remove(reader)
        reflector(Real::class.java, reader).close()
    }

    /** Frame [n] arrives: it waits for the app, whose listener is told. */
    fun deliver(n: Int) {
        frame.set(Frame(reader.width, reader.height, 16 + 8 * n % 224))
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative",
            ClassParameter.from(Any::class.java, WeakReference(reader)))
    }

    /** A frame of one grey [level]: the Y plane at full size, U and V at half size, all packed. */
    private class Frame(private val w: Int, private val h: Int, level: Int) : Image() {
        private val planes = arrayOf(plane(w, h, level), plane(w / 2, h / 2, 128), plane(w / 2, h / 2, 128))
        private val time = System.nanoTime()

        private fun plane(width: Int, height: Int, value: Int): Plane = object : Plane() {
            private val bytes = ByteBuffer.wrap(ByteArray(width * height) { value.toByte() })
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = bytes
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() {}
    }

    @ForType(ImageReader::class)
    interface Real {
        @Direct fun acquireNextImage(): Image?
        @Direct fun close()
    }

    companion object {
        /** The YUV readers that feed from the camera, until they close. */
        val open = CopyOnWriteArraySet<ImageReader>()
    }
}
