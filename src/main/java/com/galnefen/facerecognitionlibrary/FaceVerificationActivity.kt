/*
 * Runs a camera screen that waits for a blink, checks each frame for a single, well-posed,
 * well-lit, sharp face, and then verifies the captured frame against a stored face embedding
 * through a Python function. Camera frames arrive through CameraHelper into onImageCaptured, which
 * mirrors and rotates them before detectFaces runs ML Kit face detection. evaluateFace decides
 * whether a frame is captured, and showFeedback explains why it was not. A captured frame goes
 * through onFacesCaptured to saveAndVerify, which either reports the result through the shared
 * static callback and finishes, or restarts the camera for another attempt. Settings, thresholds
 * and on-screen messages come from intent extras read in onCreate, before the camera is started.
 */
package com.galnefen.facerecognitionlibrary

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.graphics.scale
import androidx.core.graphics.toColorInt
import app.camera.CameraHelper
import app.camera.FaceStateMonitor
import app.camera.ImageQualityChecker
import app.ui.binding.DetailLayoutBinding
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaceVerificationActivity : AppCompatActivity() {
    companion object {

        /**
         * Static, so it is shared by every instance. The caller sets it before starting the
         * activity, and saveAndVerify reports through it with a safe call, so a null value drops
         * the result while the activity still finishes.
         */
        var callback: VerificationCallback? = null

        /**
         * CAMERA is always requested, and WRITE_EXTERNAL_STORAGE is added only on API 28 (P) and
         * below, so the array has one entry on newer devices and two on older ones.
         */
        private val REQUIRED_PERMISSIONS = mutableListOf(
            Manifest.permission.CAMERA
        ).apply {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }


    private lateinit var binding: DetailLayoutBinding
    private lateinit var overlayView: OverlayView
    private lateinit var viewFinder: PreviewView

    private lateinit var cameraHelper: CameraHelper

    /**
     * Circle geometry for the overlay. It is filled in by setupOverlay once the overlay has been
     * measured and stays zero until then.
     */
    private var centerX = 0f
    private var centerY = 0f
    private var circleRadius = 0f
    /**
     * Embedding supplied by the caller, passed unchanged as a string to the Python matcher.
     */
    private lateinit var faceEmbedding: String
    /**
     * Indexed texts supplied by the caller. The code reads indices up to 21, so the array needs at
     * least 22 entries or those reads throw.
     */
    private lateinit var messages: Array<String>
    /**
     * Each threshold defaults to zero when its extra is absent. darkThreshold and brightThreshold
     * bound the average luma in classifyBrightness, and blurThreshold is compared with the blur
     * measure.
     */
    private var verificationThreshold = 0.0
    private var blurThreshold = 0
    private var darkThreshold = 0f
    private var brightThreshold = 0f

    private lateinit var highAccuracyOpts: FaceDetectorOptions

    /**
     * Set once a short eye closure is seen in detectFaces, and cleared when no face or several
     * faces appear or on retry. Capture is only attempted while it is true.
     */
    private var blinkDetected = false

    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    private var pendingRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Grows by one entry per accepted frame and is never cleared here, so onFacesCaptured picks
     * the newest usable frame across all attempts.
     */
    private val capturedFaces = ArrayList<Pair<Bitmap, Boolean>>()
    private val imageQualityChecker = ImageQualityChecker()


    /**
     * Written by blur jobs on the Default dispatcher and read on the main thread. Volatile makes
     * the reader see the latest write.
     */
    @Volatile
    private var blurry = true

    /**
     * Main-dispatcher scope owned by the activity. It is cancelled in onDestroy, which also
     * cancels a verification still in progress.
     */
    private val scope = CoroutineScope(Dispatchers.Main)


    private val faceStateMonitor = FaceStateMonitor()


    /**
     * Switches from intent extras, defaulting to on. A disabled direction, eye, brightness or blur
     * check counts as passed in evaluateFace and produces no message in showFeedback.
     */
    private var checkImageBlurry: Boolean = true
    private var checkImageBrightness: Boolean = true
    private var checkFaceDirection: Boolean = true
    private var checkEyesOpen: Boolean = true
    private var checkFaceWidthRatio: Boolean = true

    interface VerificationCallback {
        fun onVerificationResult(success: Boolean, score: Double)
    }

    /**
     * Set in onCreate after the Python runtime is started. matchEmbedding is the
     * create_embedding_and_match_faces function of module script, which saveAndVerify calls.
     */
    private lateinit var pyInstance: Python
    private lateinit var module: PyObject
    private lateinit var matchEmbedding: PyObject

    /**
     * Failed verifications so far. saveAndVerify allows one retry, so the second failure is
     * reported.
     */
    var attemptCount = 0

    /**
     * Single background thread handed to CameraHelper, created on first use and shut down in
     * onDestroy.
     */
    private val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * result API requires. all returns true for an empty result map, so that case also starts the
     * camera; any denial shows a toast and closes the screen.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.all { it.value }

            if (allGranted) {
                cameraHelper.startCamera()
            } else {
                Toast.makeText(this, "Permission is not granted by user", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

    /**
     * Makes the preview square with the given side. The oval outline set in onCreate uses the
     * width for both axes, so it is a circle only when width equals height.
     */
    private fun setViewFinderSize(size: Float) {
        val params = viewFinder.layoutParams
        params.width = size.toInt()
        params.height = size.toInt()
        viewFinder.layoutParams = params
    }

    /**
     * True only when every entry of REQUIRED_PERMISSIONS is granted.
     */
    private fun hasRequiredPermissions(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(this@FaceVerificationActivity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Both bounds count as Optimal. With bounds 60 and 200, an average of exactly 60 or 200 is
     * Optimal, while 59.9 is Too dark.
     */
    private fun classifyBrightness(bitmap: Bitmap, dark_threshold_lightning: Float, bright_threshold_lightning: Float): String {
        val avg = computeAverageBrightness(bitmap)


        return when {
            avg < dark_threshold_lightning -> "Too dark"
            avg > bright_threshold_lightning -> "Too bright"
            else -> "Optimal"
        }
    }

    /**
     * Averages the weighted luma 0.299R + 0.587G + 0.114B over every pixel, ignoring alpha, so the
     * result lies in 0..255. A mid-grey pixel 0xFF808080 has 128 in each channel and gives 128,
     * and a pure red pixel gives 76.245.
     */
    private fun computeAverageBrightness(bitmap: Bitmap): Float {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        var totalBrightness = 0f

        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF

            val brightness = 0.299f * r + 0.587f * g + 0.114f * b
            totalBrightness += brightness
        }

        return totalBrightness / pixels.size
    }

    /**
     * Yaw must lie within -10..10 degrees inclusive, so 10 passes and 10.5 fails.
     */
    private fun isFaceFrontal(face: Face): Boolean {
        val yaw = face.headEulerAngleY
        return !(yaw > 10f || yaw < -10f)
    }

    /**
     * Pitch beyond ±3 degrees counts as looking up or down, while exactly 3 still counts as
     * straight.
     */
    private fun describeHeadPose(face: Face): String {
        val pitch = face.headEulerAngleX
        return when {
            pitch > 3f -> "Looking Upward"
            pitch < -3f -> "Looking Downward"
            else -> "Looking Straight"
        }
    }

    /**
     * A missing probability counts as closed, and so does exactly 0.5.
     */
    private fun isEyeOpen(probability: Float?): Boolean {
        return probability != null && probability > 0.5f
    }

    /**
     * Returns true only when every enabled check passes. As a side effect it refreshes the status
     * icons through updateStatusIcons.
     */
    private fun evaluateFace(
        face: Face,
        bitmap: Bitmap,
        checkFaceDirection: Boolean,
        checkEyesOpen: Boolean,
        checkFaceWidthRatio: Boolean,
        checkImageBlurry: Boolean,
        checkImageBrightness: Boolean
    ): Boolean {
        val rect = face.boundingBox
        val left = rect.left
        val top = rect.top
        val width = rect.width()
        val height = rect.height()

        // Clamp bounds to avoid Out of Bound
        val safeLeft = max(0, left)
        val safeTop = max(0, top)
        // Width is cut to what fits right of safeLeft but is not reduced for a negative left. With
        // a 480-wide bitmap, a box at left -20 and width 200 gives 0 and 200, left 400 gives width
        // 80, and left 500 gives -20, so the frame is rejected.
        val safeWidth = minOf(width, bitmap.width - safeLeft)
        val safeHeight = minOf(height, bitmap.height - safeTop)

        if (safeWidth <= 0 || safeHeight <= 0) {
            return false
        }

        val cropped =
            imageQualityChecker.cropBitmap(bitmap, safeLeft, safeTop, safeWidth, safeHeight)

        val faceFrontal = if (checkFaceDirection) isFaceFrontal(face) else true
        val reyeOpen = if (checkEyesOpen) isEyeOpen(face.leftEyeOpenProbability) else true
        val leyeOpen = if (checkEyesOpen) isEyeOpen(face.rightEyeOpenProbability) else true
        val headPose = if (checkFaceDirection) describeHeadPose(face) else "Looking Straight"

        // Brightness is judged on the face crop only, while the blur job below scales the whole
        // frame.
        val brightnessStatus = if(checkImageBrightness){
            classifyBrightness(cropped, darkThreshold, brightThreshold)
        }else{
            "Optimal"
        }
        // The blur result lands in blurry asynchronously. With the blur check on, the return
        // below reads whatever value the latest finished job left there, which starts as true.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val scaleFactor = 4
            // Quarter-size copy, so 1280x960 becomes 320x240 and the blur measure runs on 1/16 of
            // the pixels.
            val resized = bitmap.scale(bitmap.width / scaleFactor, bitmap.height / scaleFactor, false)
            val avgVal = ImageQualityAnalyzer.measureBlur(resized)

            blurry = checkImageBlurry && avgVal < blurThreshold
        }
        updateStatusIcons(
            faceFrontal,
            headPose,
            reyeOpen,
            leyeOpen,
            brightnessStatus
        )

        // headPose is compared with the exact strings that describeHeadPose returns, so those
        // literals must stay in step.
        return faceFrontal && reyeOpen && leyeOpen && headPose == "Looking Straight" && brightnessStatus == "Optimal" && !(checkImageBlurry && blurry)
    }

    /**
     * Shows one hint, for the first failing check in the order direction, eyes, upward, downward,
     * too dark, too bright, blurry. A turned face in a dark frame, for example, gets only
     * messages[1]. It repeats evaluateFace's clamping and measures and starts its own blur job,
     * whose result later frames read.
     */
    private fun showFeedback(
        face: Face,
        bitmap: Bitmap,
        checkFaceDirection: Boolean,
        checkEyesOpen: Boolean,
        checkFaceWidthRatio: Boolean,
        checkImageBlurry: Boolean,
        checkImageBrightness: Boolean
    ) {


        val rect = face.boundingBox
        val left = rect.left
        val top = rect.top
        val width = rect.width()
        val height = rect.height()

        // Clamp bounds to avoid Out of Bound
        val safeLeft = max(0, left)
        val safeTop = max(0, top)
        val safeWidth = minOf(width, bitmap.width - safeLeft)
        val safeHeight = minOf(height, bitmap.height - safeTop)

        if (safeWidth <= 0 || safeHeight <= 0) {

            // An empty crop shows messages[13] and skips every other check.
            binding.messageText.setText(messages[13])
            return
        }

        val cropped = imageQualityChecker.cropBitmap(bitmap, safeLeft, safeTop, safeWidth, safeHeight)

        val faceFrontal = if (checkFaceDirection) isFaceFrontal(face) else true
        val headPose = if (checkFaceDirection) describeHeadPose(face) else "Looking Straight"
        val reyeOpen = if (checkEyesOpen) isEyeOpen(face.leftEyeOpenProbability) else true
        val leyeOpen = if (checkEyesOpen) isEyeOpen(face.rightEyeOpenProbability) else true


        val brightnessStatus = if(checkImageBrightness){
            classifyBrightness(cropped, darkThreshold, brightThreshold)
        }else{
            "Optimal"
        }

        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val scaleFactor = 4
            val resized = bitmap.scale(bitmap.width / scaleFactor, bitmap.height / scaleFactor, false)
            val avgVal = ImageQualityAnalyzer.measureBlur(resized)

            blurry = checkImageBlurry && avgVal < blurThreshold
        }

        when {
            checkFaceDirection && !faceFrontal -> {
                binding.messageText.setText(messages[1])
            }

            checkEyesOpen && (!reyeOpen || !leyeOpen) -> {
                binding.messageText.setText(messages[2])
            }

            headPose == "Looking Upward" && checkFaceDirection -> {
                binding.messageText.setText(messages[3])
            }

            headPose == "Looking Downward" && checkFaceDirection -> {
                binding.messageText.setText(messages[4])
            }

            brightnessStatus == "Too dark" && checkImageBrightness -> {
                binding.messageText.setText(messages[8])
            }

            brightnessStatus == "Too bright" && checkImageBrightness -> {
                binding.messageText.setText(messages[9])
            }

            // blurry is read before this call's own blur job can finish, so the hint reflects an
            // earlier job's result.
            blurry && checkImageBlurry -> {
                binding.messageText.setText(messages[7])
            }
        }
    }


    /**
     * Runs ML Kit detection with landmarks and eye classification on the rotated frame. Options
     * and client are built for every frame, and the client is closed once the task completes. The
     * listeners run on the main thread, which the view updates inside them rely on.
     */
    private fun detectFaces(
        image: InputImage,
        imageProxy: ImageProxy
    ) {

        highAccuracyOpts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()

        val detector = FaceDetection.getClient(highAccuracyOpts)

        detector.process(image)
            .addOnSuccessListener { faces ->

                val faceDetected = faces.isNotEmpty()

                if (faceDetected && faces.size == 1) {
                    val face = faces[0]


                    // FaceStateMonitor reports how long the eyes were closed. A non-null value of
                    // at most 1500 ms counts as a blink, so 1200 does and 2000 does not.
                    val blinkDuration: Duration? = faceStateMonitor.eyesClosedDuration(face)
                    val blinkMillis: Long? = blinkDuration?.toMillis()

                    if (blinkDuration != null) {
                        Log.d("FaceRecognitionSdk", "Blink detected! Duration: ${blinkDuration.toMillis()} ms")
                    }

                    // Before a blink, the prompt messages[15] is shown and the screen is reset.
                    // The flag is set only after this, so the same frame can go on to evaluation
                    // once a blink is found.
                    if (!blinkDetected) {
                        binding.messageText.setText(messages[15])

                        if(binding.messageText.text == messages[15])
                            binding.statusIcon.setImageResource(R.drawable.status_off)

                        resetToScanningState()
                    }

                    if (blinkMillis != null){
                        if (blinkMillis <= 1500) {
                            blinkDetected = true
                        }
                    }

                    if (blinkDetected) {

                        // This is the rotated bitmap that onImageCaptured passed to
                        // InputImage.fromBitmap. The non-null assertion depends on frames always
                        // arriving that way.
                        val bitmapInternal: Bitmap? = image.bitmapInternal
                        if (evaluateFace(face, bitmapInternal!!, checkFaceDirection, checkEyesOpen, checkFaceWidthRatio, checkImageBlurry, checkImageBrightness)) {
                            // All good → capture

                            capturedFaces.add(Pair(bitmapInternal!!, true))

                            // Accepted frame: the overlay turns green and the preview gives way to
                            // the success text before verification starts.
                            binding.overlayView.setBorderColor("#00FF00".toColorInt())

                            binding.previewView.visibility = View.GONE
                            binding.previewTitle.visibility = View.GONE
                            binding.messageText.visibility = View.GONE

                            binding.successText.visibility = View.VISIBLE
                            binding.successText.setText(messages[14])


                            // Hands over the whole list, and onFacesCaptured verifies its newest
                            // usable entry.
                            onFacesCaptured(capturedFaces, face)

                            return@addOnSuccessListener

                        } else {
                            showFeedback(face, bitmapInternal!!, checkFaceDirection, checkEyesOpen, checkFaceWidthRatio, checkImageBlurry, checkImageBrightness)
                        }

                    }
                }


                when {
                    // Losing the face or seeing more than one clears blinkDetected, so the user
                    // must blink again before any capture.
                    faces.isEmpty() -> {
                        binding.messageText.setText(messages[11])
                        blinkDetected = false
                        binding.statusIcon.setImageResource(R.drawable.status_off)

                        resetToScanningState()
                    }

                    faces.size > 1 -> {
                        binding.messageText.setText(messages[12])
                        blinkDetected = false
                        binding.statusIcon.setImageResource(R.drawable.status_off)
                        resetToScanningState()
                    }
                }

                // Releases the frame back to the camera once handling is done.
                imageProxy.close()
            }
            .addOnFailureListener { e ->
                Log.d("Image process fail ", "$e")
                // A failed detection still closes the frame.
                imageProxy.close()
            }
            .addOnCompleteListener { detector.close() }
    }

    // Verifies the last captured frame that is marked as usable
    private fun onFacesCaptured(
        faces: List<Pair<Bitmap, Boolean>>,
        face: Face
    ) {



        // Every entry added in detectFaces carries true, so this picks the most recent accepted
        // frame. It is null only for an empty list.
        val bestFrame = if (faces.isNotEmpty()) faces.lastOrNull { it.second }?.first else null

        if (bestFrame != null) {

            saveAndVerify(bestFrame)


        }
    }

    // Convert to bitmap and feed to analyzer
    private fun onImageCaptured(image: ImageProxy) {
        // Mirrors horizontally first and then rotates: 90 degrees when the frame reports 270, and
        // -90 for any other value such as 90 or 0. The result goes to ML Kit with rotation 0
        // because the rotation is already applied to the pixels.
        val bitmap = image.toBitmap()

        val rotation = image.imageInfo.rotationDegrees

        val matrix = Matrix()

        matrix.preScale(-1f, 1f)

        if(rotation == 270)
            matrix.postRotate(90f)
        else
            matrix.postRotate(-90f)

        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        val inputImage = InputImage.fromBitmap(rotatedBitmap, 0)

        detectFaces(inputImage, image)
    }


    /**
     * cameraHelper must already exist, since both branches end in startCamera, the second one
     * through permissionLauncher.
     */
    private fun checkPermissionsAndStart() {
        if (hasRequiredPermissions()) {
            cameraHelper.startCamera()
        } else {
            permissionLauncher.launch(REQUIRED_PERMISSIONS)
        }
    }

    private fun showInitialMessages() {
        binding.messageText.setText(messages[0])
        binding.subtitleText.setText(messages[19])
        binding.instructionText.setText(messages[20])
        binding.previewTitle.setText(messages[21])
    }


    /**
     * Sends a quality-100 JPEG, the stored embedding and the threshold to the Python function on
     * the IO dispatcher. The result is read as a list whose first element is the match flag and
     * whose second is the similarity score.
     */
    private fun saveAndVerify(bitmap: Bitmap) {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteArray = stream.toByteArray()

        scope.launch {

            withContext(Dispatchers.IO) {

                val res = matchEmbedding.call(byteArray, faceEmbedding, verificationThreshold)

                if (res != null && !res.isEmpty()) {


                    val result = res.asList()

                    val verificationResult = result[0].toBoolean()
                    val similarity = result[1].toDouble()

                    if (!verificationResult) {
                        // Trace: the first failure finds attemptCount 0, raises it to 1 and
                        // restarts the camera. The second failure finds 1 and reports false with
                        // its score. A success on either attempt is reported at once.
                        if (attemptCount != 1) {
                            attemptCount++

                            // View changes, the overlay's among them, must run on the main thread,
                            // not inside the IO context.
                            withContext(Dispatchers.Main) {
                                cameraHelper.startCamera()
                                binding.previewView.visibility = View.VISIBLE
                                binding.successText.visibility = View.GONE
                                binding.previewTitle.visibility = View.VISIBLE
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                callback?.onVerificationResult(
                                    verificationResult,
                                    similarity
                                )
                                finish()
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback?.onVerificationResult(verificationResult, similarity)
                            finish()
                        }
                    }

                } else withContext(Dispatchers.Main) {
                    // A null or empty result restarts the camera without counting an attempt.
                    binding.previewView.visibility = View.VISIBLE
                    binding.successText.visibility = View.GONE
                    cameraHelper.startCamera()
                }
            }

            // Closes the JPEG stream after the Python call has returned.
            withContext(Dispatchers.IO) {
                stream.close()
            }
        }
    }

    /**
     * Called whenever scanning starts over, after a lost face, several faces, a retry or before a
     * blink. It restores the preview and prompt and turns every icon off.
     */
    private fun resetToScanningState() {
        binding.previewView.visibility = View.VISIBLE
        binding.messageText.visibility = View.VISIBLE
        binding.successText.visibility = View.GONE

        binding.faceIcon.setImageResource(R.drawable.status_off)
        binding.statusIcon.setImageResource(R.drawable.status_off)
        binding.hintIcon.setImageResource(R.drawable.hint_icon)
        binding.titleText.setText(messages[0])
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener {
            onBackPressed()
        }

        // Retry switches camera and clears the blink flag, so the user must blink again.
        binding.retryButton.setOnClickListener {
            cameraHelper.switchCamera()
            blinkDetected = false
            binding.statusIcon.setImageResource(R.drawable.status_off)

            resetToScanningState()
        }
    }

    /**
     * post delays the work until the overlay has been laid out, so its size is known. For a
     * 1080-wide overlay the center x is 540 and the radius is 1080 / 2.2 ≈ 490.9, so the preview
     * becomes a 981 square after truncation.
     */
    private fun setupOverlay() {
        val view = binding.overlayView

        view.post {
            centerX = view.width / 2.0f
            centerY = view.height / 2.0f
            circleRadius = view.width / 2.2f

            view.circleCenterX = centerX
            view.circleCenterY = centerY
            view.circleRadius = circleRadius

            view.invalidate()

            setViewFinderSize(circleRadius*2)
        }
    }

    /**
     * The blink icon follows blinkDetected rather than the eye checks. The prompt is hidden only
     * when pose and blink are both fine.
     */
    private fun updateStatusIcons(
        faceFrontal: Boolean,
        headPose: String,
        reyeOpen: Boolean,
        leyeOpen: Boolean,
        brightnessStatus: String

    ) {
        binding.faceIcon.setImageResource(
            if (faceFrontal && headPose == "Looking Straight") R.drawable.status_on else R.drawable.status_off

        )

        binding.statusIcon.setImageResource(
            if (blinkDetected) R.drawable.status_on else R.drawable.status_off
        )

        if (faceFrontal && headPose == "Looking Straight" && blinkDetected) {
            binding.messageText.visibility = View.GONE
        }


    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Extras are read first. The !! reads throw if faceEmbedding or messageArray is missing, and
     * later steps index messages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DetailLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)


        overlayView = binding.overlayView
        viewFinder = binding.previewView

        faceEmbedding = intent.getStringExtra("faceEmbedding")!!
        messages = intent.getStringArrayExtra("messageArray")!!
        verificationThreshold = intent.getDoubleExtra("verificationThreshold", 0.0)
        blurThreshold = intent.getIntExtra("blurThreshold", 0)

        darkThreshold = intent.getFloatExtra("darkThresholdLightning", 0f)
        brightThreshold = intent.getFloatExtra("brightThresholdLightning", 0f)


        checkImageBlurry = intent.getBooleanExtra("checkImageBlurry", true)
        checkImageBrightness = intent.getBooleanExtra("checkImageBrightness", true)
        checkFaceDirection = intent.getBooleanExtra("checkFaceDirection", true)
        checkEyesOpen = intent.getBooleanExtra("checkEyesOpen", true)
        checkFaceWidthRatio = intent.getBooleanExtra("checkFaceWidthRatio", true)

        binding.titleText.setText(messages[0])

        // The Python runtime is process-wide, so it is started only once.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
        pyInstance = Python.getInstance()
        module = pyInstance.getModule("script")

        // Throws at startup if module script has no function of that name.
        matchEmbedding = module["create_embedding_and_match_faces"]!!

        // Clips the preview to an oval spanning the view's width in both directions.
        viewFinder.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val size = view.width
                outline.setOval(0, 0, size, size)
            }
        }
        viewFinder.clipToOutline = true

        viewFinder.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove the listener to avoid multiple calls
                viewFinder.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Now the view has been laid out, so width and height are available
                val width = viewFinder.width
                val height = viewFinder.height

                Log.d("ViewFinderDimensions", "Width: $width, Height: $height")
            }
        })

        // Built before checkPermissionsAndStart and onResume, both of which call startCamera. Each
        // frame is passed to onImageCaptured.
        cameraHelper = CameraHelper(
            activity = this,
            lifecycleOwner = this,
            cameraExecutor = cameraExecutor,
            cameraSelector = cameraSelector,
            overlayView = overlayView,
            viewFinder = viewFinder,
            processImageProxy = { image ->
                onImageCaptured(image)
            }
        )

        // Start camera
        checkPermissionsAndStart()

        // Setup overlay
        setupOverlay()

        // Setup click listeners
        setupClickListeners()

        showInitialMessages()
    }

    override fun onDestroy() {
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        cameraExecutor.shutdown()
        // Cancelling scope abandons any running verification, so the callback is not called for
        // it.
        scope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the camera on resume, but only when permission is already in place.
        if (hasRequiredPermissions()) cameraHelper.startCamera()
    }
}
