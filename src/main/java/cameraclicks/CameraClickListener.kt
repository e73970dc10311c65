/*
 * Serves the photo screen's buttons, choosing the behaviour by the action code it was built with.
 * Action 1 flips activity.cameraSelector and then calls startCamera so that the new lens is used.
 * Action 0 takes an in-memory picture from the ImageCapture the activity holds, turns it into JPEG
 * bytes for the static CameraActivity.binding callback, and then finishes the activity.
 */
package cameraclicks

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.galnefen.camerasdk.CameraActivity
import java.io.ByteArrayOutputStream

/**
 * The photo screen's buttons: 0 takes a photo, hands its JPEG bytes to CameraActivity.binding and
 * closes the screen; 1 switches between the back and the front camera.
 */
class CameraClickListener(private val activity: CameraActivity, private val action: Int) :
    View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // Codes other than 0 and 1 do nothing.
            0 -> takePhoto()
            1 -> {
                activity.cameraSelector =
                    if (activity.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    } else {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    }
                activity.startCamera()
            }
        }
    }

    private fun takePhoto() {
        // While imageCapture is still null, the click is ignored.
        activity.imageCapture?.takePicture(
            ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // JPEG at quality 100, as the face screens hand theirs.
                    val stream = ByteArrayOutputStream()
                    image.toBitmap().compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    image.close()
                    // With no callback set, the bytes are dropped, yet the screen still closes.
                    CameraActivity.binding?.onImageCaptured(stream.toByteArray())
                    activity.finish()
                }

                override fun onError(exception: ImageCaptureException) {
                    // The screen stays open after a failed capture.
                    Log.e("CameraActivity", "Photo capture failed", exception)
                }
            })
    }
}
