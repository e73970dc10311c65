/*
 * Stand-in for ML Kit's FaceDetectorOptions: the builder calls and constants that the face screens
 * make. The stand-in detector reports the same faces whatever the options.
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(performanceMode: Int) = this
        fun setLandmarkMode(landmarkMode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
    }
}
