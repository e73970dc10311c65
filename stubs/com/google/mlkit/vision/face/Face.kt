/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served here): the members that
 * the face screens read, set by whoever puts the face before the camera (a test or a try).
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?
)
