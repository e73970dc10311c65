/*
 * Binds the CameraX use cases for one of the two screens once the provider future has completed.
 * Each public constructor fills one activity field, and run uses the field that matches the screen
 * code. PHOTO_SCREEN must therefore come with the CameraActivity constructor, and VIDEO_SCREEN
 * with the VideoActivity one. The photo path also stores its ImageCapture on the activity, which
 * is where CameraClickListener takes pictures from.
 */
package runnables

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.galnefen.camerasdk.CameraActivity
import com.galnefen.cameravideosdk.VideoActivity
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs once the camera provider is ready and binds the screen's use cases, told apart by the first
 * argument: PHOTO_SCREEN binds a preview and an image capture for CameraActivity, VIDEO_SCREEN a
 * preview for VideoActivity. Each unbinds everything first, as CameraHelper does.
 */
class ProviderReadyRunnable private constructor(
    private val screen: Int,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val cameraActivity: CameraActivity?,
    private val videoActivity: VideoActivity?
) : Runnable {

    constructor(
        screen: Int,
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        activity: CameraActivity
    ) : this(screen, cameraProviderFuture, activity, null)

    constructor(
        screen: Int,
        activity: VideoActivity,
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    ) : this(screen, cameraProviderFuture, null, activity)

    override fun run() {
        // get blocks until the future completes. A failure here, like one from unbindAll, is
        // thrown outside the try.
        val cameraProvider = cameraProviderFuture.get()
        cameraProvider.unbindAll()
        try {
            when (screen) {
                PHOTO_SCREEN -> {
                    val activity = cameraActivity!!
                    val preview = Preview.Builder().build()
                        .also { it.setSurfaceProvider(activity.viewFinder.surfaceProvider) }
                    val imageCapture = ImageCapture.Builder().build()
                    // Set before binding, so the field holds this instance even if the bind below
                    // fails.
                    activity.imageCapture = imageCapture
                    cameraProvider.bindToLifecycle(activity, activity.cameraSelector, preview, imageCapture)
                }

                VIDEO_SCREEN -> {
                    val activity = videoActivity!!
                    val preview = Preview.Builder().build()
                        .also { it.setSurfaceProvider(activity.binding.previewView.surfaceProvider) }
                    cameraProvider.bindToLifecycle(activity, activity.cameraSelector, preview)
                }
            }
        } catch (exc: Exception) {
            // A failed bind, such as one with no camera matching the selector, is logged and
            // leaves nothing bound.
            Log.e("ProviderReadyRunnable", "Use case binding failed", exc)
        }
    }

    companion object {
        const val PHOTO_SCREEN = 8
        const val VIDEO_SCREEN = 20
    }
}
