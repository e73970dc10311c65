/*
 * Stand-in for ML Kit's FaceDetectorOptions: the builder calls and constants that the face screens
 * make. As with ML Kit, a detector gives eye-open probabilities only with CLASSIFICATION_MODE_ALL.
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val classificationMode: Int) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        fun setPerformanceMode(performanceMode: Int) = this
        fun setLandmarkMode(landmarkMode: Int) = this
        fun setClassificationMode(classificationMode: Int) = apply { this.classificationMode = classificationMode }
        fun build() = FaceDetectorOptions(classificationMode)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
