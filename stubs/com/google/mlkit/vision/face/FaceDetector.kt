/*
 * Stand-in for ML Kit's FaceDetector: process answers with the faces in view, through a Task whose
 * listeners run on the main thread, as ML Kit's do; without classification, eye-open probabilities
 * are null. close releases nothing, as the stand-in holds nothing.
 */
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.facesInView.map {
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) it
        else Face(it.boundingBox, it.headEulerAngleX, it.headEulerAngleY, null, null)
    })

    override fun close() {}
}
