package app.camera

import com.google.mlkit.vision.face.Face
import java.time.Duration
import java.time.Instant

/*
 * This class monitors various face states including facial orientation, emotions, and eye state.
 */

class FaceStateMonitor {

    private var eyesClosed = false
    private var eyesClosedStartTime: Instant? = null

    fun isFaceFrontal(
        face: Face
    ): Boolean {
        val angleY = face.headEulerAngleY
        // Frontal means yaw within -10..10 degrees, inclusive.
        return !(angleY > 10f) && !(angleY < -10f)
    }

    fun describeHeadPose(
        face: Face
    ): String {
        val angleX = face.headEulerAngleX
        return when {
            angleX > 20f -> "Looking Upward"
            angleX < -20f -> "Looking Downward"
            else -> "Looking Straight"
        }
    }

    /**
     * A null probability counts as closed; exactly 0.5 is not open.
     */
    fun isEyeOpen(openProbability: Float?) =
        (openProbability ?: 0f) > 0.5

    /**
     * Monitors the open/closed state of the eyes and calculates how long they remain closed.
     * Both eyes count as closed when their open probabilities are below 0.4.
     *
     * @param face The face data.
     * @return The duration the eyes remained closed once they reopen, otherwise null.
     */
    fun eyesClosedDuration(face: Face): Duration? {
        // Throws NullPointerException if either eye probability is null.
        val areEyesClosed =
            (face.leftEyeOpenProbability!! < 0.4) and (face.rightEyeOpenProbability!! < 0.4)
        return if (areEyesClosed) {
            // The start time is set only on the first closed frame, so later closed frames keep
            // it.
            if (!eyesClosed) {
                eyesClosed = true
                eyesClosedStartTime = Instant.now()
            }
            null
        } else {
            if (eyesClosed) {
                eyesClosed = false
                // Covers the first closed frame through the first open one, and is returned only
                // once per closure.
                val duration = Duration.between(eyesClosedStartTime, Instant.now())
                eyesClosedStartTime = null
                duration
            } else {
                null
            }
        }
    }
}
