/*
 * Shows a CameraX preview, binds a still-capture use case and passes each analysis frame to the
 * supplied processImageProxy callback, all tied to the given lifecycle owner. startCamera fetches
 * the process camera provider asynchronously and binds the use cases once it is ready.
 * switchCamera flips the stored selector and calls startCamera again. Each start unbinds every use
 * case before rebinding, so a restart replaces the old camera session.
 */
package app.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.galnefen.facerecognitionlibrary.OverlayView
import java.util.concurrent.Executor

class CameraHelper(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraExecutor: Executor,
    private var cameraSelector: CameraSelector,
    private val overlayView: OverlayView,
    private val viewFinder: PreviewView,
    private val processImageProxy: (ImageProxy) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingCallback: Runnable? = null

    @SuppressLint("UnsafeOptInUsageError")
    fun startCamera(
    ) {
        // Every start resets the overlay border to red.
        overlayView.setBorderColor(Color.RED)
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(activity)
        // The listener runs on the main executor after the future completes, so get() does not
        // block, and binding happens on the main thread as CameraX requires.
        cameraProviderFuture.addListener(
            {
                val cameraProvider = cameraProviderFuture.get()
                bindUseCases(
                    cameraProvider
                )
            }, ContextCompat.getMainExecutor(activity)
        )
    }

    /**
     * Any selector other than the default back camera, including a custom one passed in, becomes
     * the default back camera.
     */
    fun switchCamera() {
        // Remove any pending callbacks to prevent multiple switches
        pendingCallback?.let {
            mainHandler.removeCallbacks(it)
        }

        // Toggle the camera selector
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        // Restart the camera with the new selector
        startCamera()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun bindUseCases(
        cameraProvider: ProcessCameraProvider
    ) {
        cameraProvider.unbindAll()
        val preview = Preview.Builder().build()
            .also { it.setSurfaceProvider(viewFinder.surfaceProvider) }

        // The requested sizes are hints, and CameraX may pick a different supported resolution.
        val imageCapture = ImageCapture.Builder()
            .setTargetResolution(Size(360, 360))
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // KEEP_ONLY_LATEST drops frames that arrive while the callback is still busy, so the
        // analyzer always gets the newest frame.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // The analyzer runs on cameraExecutor, not the main thread.
        imageAnalysis.setAnalyzer(cameraExecutor, { imageProxy -> processImageProxy(imageProxy) })
        try {
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalysis
            )

        } catch (exc: Exception) {
            // A failed bind is only logged, with no retry.
            Log.e("CameraHelper", "Use case binding failed", exc)
        }
    }

    companion object
}
