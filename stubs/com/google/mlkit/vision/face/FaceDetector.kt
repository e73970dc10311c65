/*
 * Stand-in for ML Kit's FaceDetector: process answers with the faces in view, through a Task whose
 * listeners run on the main thread, as ML Kit's do.
 */
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.facesInView)
}
