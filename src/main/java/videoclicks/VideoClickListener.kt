/*
 * Switches the video screen between the back and front camera when built with action 0, then calls
 * startCamera so that the new selector is used; other action codes do nothing.
 */
package videoclicks

import android.view.View
import androidx.camera.core.CameraSelector
import com.galnefen.cameravideosdk.VideoActivity
import databinding.ActivityVideoBinding

/**
 * The video screen's buttons: 0 switches between the back and the front camera.
 */
class VideoClickListener(
    private val action: Int,
    private val activity: VideoActivity,
    private val binding: ActivityVideoBinding
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (action == 0) {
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
