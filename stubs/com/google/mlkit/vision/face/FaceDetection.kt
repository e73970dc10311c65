/*
 * Stand-in for ML Kit's FaceDetection. It finds no faces by itself: it is the detector's eyes, and
 * reports the faces that a test or a try has put before the camera in facesInView.
 */
package com.google.mlkit.vision.face

object FaceDetection {
    /** The faces that every frame shown to a detector holds, until they are set again. */
    @Volatile
    @JvmStatic
    var facesInView: List<Face> = emptyList()

    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
