package com.galnefen.facerecognitionlibrary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** What a host app and a camera do around the SDK's screens, under Robolectric. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val messages = List(22) { "message $it" }

    /** A grey's brightness as the screens weigh it; a 1 x 1 crop of it is exactly this. */
    fun brightness(grey: Int) = 0.299f * grey + 0.587f * grey + 0.114f * grey

    /** The brightness bounds that the host gives: the greys 60 and 200, inclusive. */
    val darkThreshold = brightness(60).toDouble()
    val brightThreshold = brightness(200).toDouble()

    /**
     * The device and the host app: a back and a front camera, CAMERA granted unless told, and ML
     * Kit's context, which its content provider sets up in an app and Robolectric does not start.
     */
    fun prepare(grantCamera: Boolean = true) {
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app)
        if (grantCamera) shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val manager = app.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            val map = StreamConfigurationMapBuilder.newBuilder()
            for (format in listOf(0x21, 0x23, 0x22)) for (size in listOf(Size(1920, 1080), Size(640, 480), Size(320, 240))) {
                map.addOutputSize(format, size)
            }
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            shadowOf(manager).addCamera(id, characteristics)
        }
    }

    /**
     * Opens the screen that the host's last startActivity asked for, and waits for its camera, or,
     * without the permission, until CameraX is ready and the screen's queued work has run.
     */
    fun <T : Activity> open(screen: Class<T>, intent: Intent = shadowOf(app).nextStartedActivity): ActivityController<T> {
        val controller = Robolectric.buildActivity(screen, intent).setup()
        if (shadowOf(controller.get()).lastRequestedPermission == null) {
            idleUntil { boundUseCases().isNotEmpty() || controller.get().isFinishing }
        } else {
            idleUntil { ProcessCameraProvider.getInstance(app).isDone }
            // The provider's listeners reach the main looper just after it completes.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return controller
    }

    /** The user answers the permission request that [screen] made last with [result]. */
    fun answerPermission(screen: Activity, result: Int) {
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    fun idleUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A private field of [owner] or its superclasses, as CameraX keeps its use cases' parts. */
    fun field(owner: Any, name: String): Any? {
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(owner) }
            type = type.superclass
        }
        error("no field $name")
    }

    private fun lifecycleCameras(): List<LifecycleCamera> {
        val future = ProcessCameraProvider.getInstance(app)
        if (!future.isDone) return emptyList()
        val repository = field(field(future.get(), "lifecycleCameraProvider")!!, "lifecycleCameraRepository")!!
        return (repository.javaClass.getDeclaredMethod("getLifecycleCameras")
            .apply { isAccessible = true }.invoke(repository) as Collection<*>).map { it as LifecycleCamera }
    }

    /** What is bound now, read from CameraX's lifecycle cameras; with [screen], what it bound. */
    fun boundUseCases(screen: Activity? = null) =
        lifecycleCameras().filter { screen == null || it.lifecycleOwner == screen }.flatMap { it.useCases }

    /**
     * Unbinds every camera and gives CameraX up to 2 s to close them: Robolectric's reset after a
     * test walks the cameras that the camera manager made, and must not meet CameraX's thread
     * opening one. A camera whose device an earlier reset closed under CameraX never reports
     * CLOSED, and no thread works on it, so the wait does not fail on it.
     */
    fun settle() {
        val future = ProcessCameraProvider.getInstance(app)
        if (future.isDone) future.get().unbindAll()
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end &&
            lifecycleCameras().any { it.cameraInfo.cameraState.value?.type != CameraState.Type.CLOSED }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Which way the bound camera faces: CameraSelector.LENS_FACING_BACK or _FRONT. */
    fun boundLensFacing() = lifecycleCameras().single { it.useCases.isNotEmpty() }.cameraInfo.lensFacing

    /**
     * The camera shows [frame] with [faces] in it: the frame goes to the analyzer that the screen
     * bound, on the executor it gave, and the main thread then runs what the detector answered.
     */
    fun show(frame: Bitmap, vararg faces: Face) {
        FaceDetection.facesInView = faces.toList()
        val analysis = boundUseCases().filterIsInstance<ImageAnalysis>().single()
        val abstractAnalyzer = field(analysis, "mImageAnalysisAbstractAnalyzer")!!
        val analyzer = field(abstractAnalyzer, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer
        val delivery = FutureTask { analyzer.analyze(Frame(frame)) }
        (field(abstractAnalyzer, "mUserExecutor") as Executor).execute(delivery)
        delivery.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // The screens score blur on Dispatchers.Default for each frame; like a real camera's pace, the
        // next frame waits for that work to have its turn, so that no backlog builds across tests.
        runBlocking(Dispatchers.Default) {}
    }

    /**
     * Shows [frame] with [face] again and again, as a camera does, until [condition] holds. The
     * first frame goes at once: it may complete a blink, whose window is wall-clock time.
     */
    fun showUntil(frame: Bitmap, face: Face, condition: () -> Boolean) {
        show(frame, face)
        if (!condition()) idleUntil { show(frame, face); condition() }
    }

    /** Eyes closed for a frame: the next frame with open eyes completes a blink. */
    fun closeEyes(frame: Bitmap) = show(frame, face(leftEyeOpen = 0.1f, rightEyeOpen = 0.1f))

    class Recognized(val jpeg: ByteArray, val embedding: String, val screen: FaceRecognitionActivity)

    /** The recognition job as a host app runs it, from the launcher to its callback. */
    fun recognize(frame: Bitmap): Recognized {
        var result: Pair<ByteArray, String?>? = null
        FaceRecognitionLauncher(app).startFaceRecognition(object : FaceRecognitionLauncher.FaceRecognitionCallback {
            override fun onFaceRecognized(imageData: ByteArray, embedding: String?) { result = imageData to embedding }
        }, messages, 50, darkThreshold, brightThreshold, true, true, true, true, true)
        val screen = open(FaceRecognitionActivity::class.java).get()
        closeEyes(frame)
        showUntil(frame, face()) { screen.findViewById<android.view.View>(R.id.textNameSecond).isShown }
        idleUntil { result != null }
        return Recognized(result!!.first, result!!.second!!, screen)
    }

    /** A frame of grey stripes [stripe] pixels wide, light on dark; 240 x 320 as the camera gives it. */
    fun stripes(dark: Int, light: Int, stripe: Int = 8, vertical: Boolean = true): Bitmap {
        val bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 320) {
            val grey = if (((if (vertical) x else y) / stripe) % 2 == 0) dark else light
            bitmap.setPixel(x, y, Color.rgb(grey, grey, grey))
        }
        return bitmap
    }

    /** A face in the 320 x 240 upright frame, looking at the camera with open eyes unless told. */
    fun face(
        box: Rect = Rect(80, 40, 240, 200), pitch: Float = 0f, yaw: Float = 0f,
        leftEyeOpen: Float? = 0.9f, rightEyeOpen: Float? = 0.9f
    ) = Face(box, pitch, yaw, leftEyeOpen, rightEyeOpen)

    /** A camera frame at rotation 0 whose bitmap is the test's picture. */
    class Frame(private val bitmap: Bitmap) : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getHeight() = bitmap.height
        override fun getWidth() = bitmap.width
        override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
        override fun getImage() = null
        override fun toBitmap() = bitmap
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
