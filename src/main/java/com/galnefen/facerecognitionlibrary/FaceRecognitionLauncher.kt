/*
 * Starts a face capture or a face verification activity from any Context and passes it the
 * thresholds and check flags as Intent extras. Results come back through a static callback field
 * on the target activity class, which is set just before startActivity so the activity can find it
 * once it runs. Each call overwrites that field, so a later launch replaces the callback of an
 * earlier one.
 */
package com.galnefen.facerecognitionlibrary

import android.content.Context
import android.content.Intent

class FaceRecognitionLauncher(private val context: Context) {

    interface FaceRecognitionCallback {
        fun onFaceRecognized(imageData: ByteArray, embedding: String?)
    }
    interface FaceVerificationCallback {
        fun onVerified(verified: Boolean, similarity: Double)
    }
    
    fun startFaceRecognition(
            callback: FaceRecognitionCallback,
            messageArray: List<String>,
            blurThreshold: Int,
            darkThreshold: Double,
            brightThreshold: Double,
            checkFaceDirection: Boolean,
            checkEyesOpen: Boolean,
            checkFaceWidthRatio: Boolean,
            checkImageBlurry: Boolean,
            checkImageBrightness: Boolean
    ) {
        val intent = Intent(context, FaceRecognitionActivity::class.java)
        // Intent extras accept String arrays but not Kotlin lists, so the list is converted.
        intent.putExtra("messageArray", messageArray.toTypedArray())
        intent.putExtra("blurThreshold", blurThreshold)
        // The two lighting thresholds are narrowed to Float, so the activity must read them as
        // floats.
        intent.putExtra("darkThresholdLightning", darkThreshold.toFloat())
        intent.putExtra("brightThresholdLightning", brightThreshold.toFloat())
        intent.putExtra("checkFaceDirection", checkFaceDirection)
        intent.putExtra("checkEyesOpen", checkEyesOpen)
        intent.putExtra("checkFaceWidthRatio", checkFaceWidthRatio)
        intent.putExtra("checkImageBlurry", checkImageBlurry)
        intent.putExtra("checkImageBrightness", checkImageBrightness)

        // Set callback
        val activityCallback =
                object : FaceRecognitionActivity.EmbeddingCallback {
                    override fun onEmbeddingReady(imageData: ByteArray, embedding: String) {
                        // The activity always supplies a non-null embedding, which is passed into
                        // the caller's nullable parameter.
                        callback.onFaceRecognized(imageData, embedding)
                    }
                }

        // Starting an activity from a non-Activity context without this flag throws at runtime.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Register the callback with the activity
        FaceRecognitionActivity.callback = activityCallback

        // Start the activity
        context.startActivity(intent)
    }


    fun startFaceVerification(
            callback: FaceVerificationCallback,
            messageArray: List<String>,
            faceEmbedding: String,
            verificationThreshold: Double,
            blurThreshold: Int,
            darkThreshold: Double,
            brightThreshold: Double,
            checkFaceDirection: Boolean,
            checkEyesOpen: Boolean,
            checkFaceWidthRatio: Boolean,
            checkImageBlurry: Boolean,
            checkImageBrightness: Boolean
    ) {
        // Uses the same extra keys as face recognition, plus faceEmbedding and
        // verificationThreshold.
        val intent = Intent(context, FaceVerificationActivity::class.java)
        intent.putExtra("messageArray", messageArray.toTypedArray())
        intent.putExtra("checkFaceDirection", checkFaceDirection)
        intent.putExtra("checkEyesOpen", checkEyesOpen)
        intent.putExtra("checkFaceWidthRatio", checkFaceWidthRatio)
        intent.putExtra("checkImageBlurry", checkImageBlurry)
        intent.putExtra("checkImageBrightness", checkImageBrightness)
        intent.putExtra("faceEmbedding", faceEmbedding)
        // Unlike the lighting thresholds, this value stays a Double.
        intent.putExtra("verificationThreshold", verificationThreshold)
        intent.putExtra("blurThreshold", blurThreshold)
        intent.putExtra("darkThresholdLightning", darkThreshold.toFloat())
        intent.putExtra("brightThresholdLightning", brightThreshold.toFloat())

        // Set callback
        val activityCallback = object : FaceVerificationActivity.VerificationCallback {
            override fun onVerificationResult(verified: Boolean, similarity: Double) {
                callback.onVerified(verified, similarity)
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // As in startFaceRecognition, the callback must be in place before startActivity.
        FaceVerificationActivity.callback = activityCallback
        context.startActivity(intent)
    }
}
