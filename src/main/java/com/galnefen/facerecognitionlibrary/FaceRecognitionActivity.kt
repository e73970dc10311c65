/*
 * Runs a face-capture screen: CameraHelper hands each camera frame to handleImageProxy, which
 * mirrors and rotates it for ML Kit face detection. A single face must first blink, then each
 * frame goes through analyzeFace; a failure shows one guidance message, and a pass sends the
 * frame's JPEG bytes to the Python function create_embedding. A non-null result goes to the static
 * callback and the activity finishes, while a null one restarts the camera. Messages, thresholds
 * and check switches come from intent extras in onCreate, and blinkDetected and the volatile
 * blurry flag carry state from frame to frame.
 */
package com.galnefen.facerecognitionlibrary

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import app.ui.binding.ActivityLayoutBinding
import app.camera.CameraHelper
import app.camera.FaceStateMonitor
import app.camera.ImageQualityChecker
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaceRecognitionActivity : AppCompatActivity() {

    /**
     * The blur, brightness, direction and eye switches default to on, are overwritten from intent
     * extras in onCreate, and when off their check counts as passed.
     */
    private var checkImageBlurry = true
    private var checkImageBrightness = true
    private var checkFaceDirection = true
    private var checkEyesOpen = true
    private var checkFaceWidthRatio = true

    companion object {
        /**
         * Static, so it is shared by every instance and outlives each one; when it is null a
         * finished embedding is dropped, but the activity still finishes.
         */
        var callback: EmbeddingCallback? = null

        /**
         * The camera is always requested; write access to external storage is added only on API 28
         * (Pie) and below.
         */
        private val REQUIRED_PERMISSIONS = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }

    private lateinit var binding: ActivityLayoutBinding
    private lateinit var overlayView: OverlayView
    private lateinit var viewFinder: PreviewView
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingRunnable: Runnable? = null
    private lateinit var highAccuracyOpts: FaceDetectorOptions

    private var circleCenterX = 0f
    private var circleCenterY = 0f
    private var circleRadius = 0f
    private lateinit var cameraHelper: CameraHelper

    /**
     * Filled from the messageArray extra; the code reads indices 0 through 20, so the array needs
     * at least 21 entries.
     */
    private lateinit var messageArray: Array<String>
    /**
     * Each threshold is zero when its extra is absent; blurThreshold is compared with the blur
     * score, and the other two go to classifyBrightness.
     */
    private var blurThreshold = 0
    private var darkThreshold = 0f
    private var brightThreshold = 0f

    private lateinit var pyInstance: Python
    private lateinit var module: PyObject
    private lateinit var createEmbedding: PyObject

    /**
     * Set once a short eye closure is seen, and cleared on no face, several faces or retry; until
     * it is set, frames are not analysed.
     */
    private var blinkDetected = false

    private var defaultCamera = CameraSelector.DEFAULT_BACK_CAMERA

    private val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Only frames that passed analyzeFace are added, each flagged true, and nothing here removes
     * entries, so the list grows with every pass.
     */
    private val collectedFaces = mutableListOf<Pair<Bitmap, Boolean>>()
    private val imageCropper: ImageQualityChecker = ImageQualityChecker()
    private val faceAnalyzer: FaceStateMonitor = FaceStateMonitor()
    /**
     * Written by background blur jobs and read on the main thread; a read may reflect an earlier
     * frame's score, since the job for the current frame runs concurrently.
     */
    @Volatile
    private var blurry = true

    /**
     * Bound to the main thread and cancelled in onDestroy, which stops the embedding chain at its
     * next suspension point.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        onPermissionResult(perms)
    }

    /**
     * Any denied permission ends the activity; the camera starts only when every requested
     * permission was granted.
     */
    private fun onPermissionResult(perms: Map<String, Boolean>) {
        val allGranted = perms.all { it.value }
        if (!allGranted) {
            Toast.makeText(this, "Permission is not granted by user", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        cameraHelper.startCamera()
    }


    private fun applyMessageLabels() {
        binding.messageText.text = messageArray[0]
        binding.subtitleText.text = messageArray[19]
        binding.previewTitle.text = messageArray[20]
    }

    private fun startCamera() {
        if (hasCameraPermission()) {
            cameraHelper.startCamera()
        } else {
            requestPermissions()
        }
    }

    /**
     * Checks every entry of REQUIRED_PERMISSIONS, so on API 28 and below storage access is
     * required as well as the camera.
     */
    private fun hasCameraPermission(): Boolean = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions() {
        permissionLauncher.launch(REQUIRED_PERMISSIONS)
    }

    /**
     * Builds a fresh accurate detector with landmarks and eye-open classification for each frame
     * and closes it in the complete listener; the listeners run on the main thread, so the UI
     * updates inside them are direct.
     */
    private fun detectFaces(image: InputImage, imageProxy: ImageProxy) {
        highAccuracyOpts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()

        val detector = FaceDetection.getClient(highAccuracyOpts)
        detector.process(image)
            .addOnSuccessListener { faces: List<Face> ->

                if (faces.isNotEmpty() && faces.size == 1) {

                    val face = faces[0]
                    val eyesClosedDuration: Duration? = faceAnalyzer.eyesClosedDuration(face)
                    val durationMillis = eyesClosedDuration?.toMillis()

                    eyesClosedDuration?.let {
                        Log.d("FaceRecognitionSdk", "Blink detected! Duration: ${it.toMillis()} ms")
                    }

                    // Prompt for a blink until one has been seen
                    if (!blinkDetected) {
                        binding.messageText.text = messageArray[15]
                        if (binding.messageText.text == messageArray[15]) {
                            binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
                        }
                        showInitialUi()
                    }

                    // A non-null duration up to 1500 ms counts as a blink: 400 ms sets the flag,
                    // 2000 ms does not, and null leaves it as it was. Once set, the flag stays
                    // until reset, so this same frame goes on to be analysed.
                    if (durationMillis != null && durationMillis <= 1500L) {
                        blinkDetected = true           // eye opened after blink..
                    }

                    if (blinkDetected) {

                        // The image was built from a bitmap in handleImageProxy, which is what the
                        // !! on bitmapInternal relies on.
                        val checkerResult = analyzeFace(
                            face,
                            image.bitmapInternal!!,
                            checkImageBlurry,
                            checkImageBrightness,
                            checkFaceDirection,
                            checkEyesOpen,
                            checkFaceWidthRatio
                        )
                        // A passing frame hides the preview, shows the success text and starts the
                        // embedding; the return skips the no-face and multi-face branches below.
                        if (checkerResult) {
                            val imageBitmap = image.bitmapInternal!!
                            collectedFaces.add(Pair(imageBitmap, true))

                            binding.overlayView.setBorderColor(Color.GREEN)
                            binding.previewView.visibility = View.GONE
                            binding.messageText.visibility = View.GONE
                            binding.successText.visibility = View.VISIBLE
                            binding.successText.text = messageArray[10]
                            processCollectedFaces(collectedFaces, face)

                            return@addOnSuccessListener
                        } else {
                            updateGuidanceMessage(
                                face,
                                image.bitmapInternal!!,
                                checkImageBlurry,
                                checkImageBrightness,
                                checkFaceDirection,
                                checkEyesOpen,
                                checkFaceWidthRatio
                            )
                        }
                    }

                }

                // No face , multiple face , eye blink status text message set in this section
                if (faces.isEmpty()) {
                    // Reached when the single-face block did not return; any face count other than
                    // one clears blinkDetected, so the user must blink again.
                    binding.messageText.text = messageArray[11]
                    blinkDetected = false
                    binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
                    showInitialUi()
                } else if (faces.size > 1) {
                    binding.messageText.text = messageArray[12]
                    blinkDetected = false
                    binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
                    showInitialUi()
                }
                // Closing the proxy releases the frame so CameraX can deliver the next one for
                // analysis.
                imageProxy.close()
            }
            .addOnFailureListener { e ->
                onDetectionFailed(imageProxy, e)
            }
            .addOnCompleteListener { detector.close() }
    }

    private fun onDetectionFailed(imageProxy: ImageProxy, e: Exception) {
        Log.d("Image process fail ", e.toString())
        imageProxy.close()
    }

    /**
     * Scans the whole list and keeps the last pair flagged true: for [(a, true), (b, false), (c,
     * true)] it picks c. With no flagged entry nothing is saved.
     */
    private fun processCollectedFaces(faces: List<Pair<Bitmap, Boolean>>, face: Face) {
        // Use the last collected frame that passed the checks
        var bestBitmap: Bitmap? = null
        if (faces.isNotEmpty()) {
            for ((candidate, isValid) in faces) {
                if (isValid) {
                    bestBitmap = candidate
                }
            }
        }
        if (bestBitmap != null) {
            saveBitmapAndEmbed(bestBitmap)
        }
    }

    private fun handleImageProxy(imageProxy: ImageProxy) {
        val bitmap = imageProxy.toBitmap()

        val rotationDegree = imageProxy.imageInfo.rotationDegrees
        Log.d("FaceRecognitionSdk", "Rotation Degree : $rotationDegree")
        // Mirrors horizontally, then rotates: a 270-degree frame is turned +90 degrees and any
        // other value -90, so 0, 90 and 180 are treated alike. A 640x480 frame comes out 480x640.
        val matrix = Matrix().apply {
            preScale(-1f, 1f)
            if (rotationDegree == 270) {
                postRotate(90f)
            } else {
                postRotate(-90f)
            }
        }
        val rotateBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // Rotation 0 because the bitmap is already turned; the proxy is passed along so the
        // detection listeners can close it.
        val inputImage = InputImage.fromBitmap(rotateBitmap, 0)
        detectFaces(inputImage, imageProxy)
    }

    /**
     * Restores the waiting state (preview and prompt visible, success text hidden, icons neutral)
     * whenever the flow falls back to waiting for a face or a blink.
     */
    private fun showInitialUi() {
        binding.previewView.visibility = View.VISIBLE
        binding.messageText.visibility = View.VISIBLE
        binding.successText.visibility = View.GONE

        binding.faceIcon.setImageResource(R.drawable.ic_face_neutral)
        binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
        binding.hintIcon.setImageResource(R.drawable.ic_face_default)
        binding.titleText.text = messageArray[0]
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener { onBackClick(it) }
        binding.retryButton.setOnClickListener { onRetryClick(it) }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * Switches camera and clears the blink, so the next face must blink again before it is
     * analysed.
     */
    private fun onRetryClick(view: View) {
        cameraHelper.switchCamera()
        blinkDetected = false
        binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
        showInitialUi()
    }

    private fun setupOverlay() {
        // Posted so it runs after the overlay has been laid out and has a real width.
        binding.overlayView.post { initOverlayCircle(binding.overlayView) }
    }

    private fun initOverlayCircle(overlay: OverlayView) {
        // Example: an overlay 1080 wide and 1920 high gives center (540, 960), a radius of about
        // 490.9, and a 981-pixel square viewfinder once toInt truncates 981.8.
        circleCenterX = overlay.width / 2f
        circleCenterY = overlay.height / 2f
        circleRadius = overlay.width / 2.2f

        overlay.apply {
            this.circleCenterX = this@FaceRecognitionActivity.circleCenterX
            this.circleCenterY = this@FaceRecognitionActivity.circleCenterY
            this.circleRadius = this@FaceRecognitionActivity.circleRadius

            invalidate()
        }

        setViewFinderSize(circleRadius * 2)
    }

    /**
     * Shows one message per frame, the first failing check in this order: frontal, eyes, up, down,
     * dark, bright, blur. If none fails, the text is left unchanged.
     */
    private fun updateGuidanceMessage(
        face: Face,
        bitmap: Bitmap,
        checkBlurry: Boolean,
        checkBrightness: Boolean,
        checkCentered: Boolean,
        checkEyesOpen: Boolean,
        checkWidthRatio: Boolean
    ) {
        val faceRect = face.boundingBox
        val faceWidth = faceRect.width()
        val faceHeight = faceRect.height()

        // Clamp to valid bitmap region

        val left = maxOf(0, faceRect.left)
        // The box is moved inside the bitmap, not trimmed: with left -20 and width 200 on a
        // 480-wide bitmap, left becomes 0 and right 200; with left 400, right is capped at 480,
        // leaving a width of 80.
        val top = maxOf(0, faceRect.top)
        val right = minOf(bitmap.width, left + faceWidth)
        val bottom = minOf(bitmap.height, top + faceHeight)
        val correctedWidth = right - left
        val correctedHeight = bottom - top

        // An empty region, such as a box starting at or past the bitmap's right edge, shows a
        // message and skips all checks.
        if (correctedWidth <= 0 || correctedHeight <= 0) {
            binding.messageText.text = messageArray[13]
            return
        }
        // Extract the face from the original bitmap
        val croppedFaceBitmap = imageCropper.cropBitmap(
            bitmap,
            left,
            top,
            correctedWidth,
            correctedHeight
        )

        // The frontal check and head pose are both gated by checkCentered.
        val faceFrontal = if (checkCentered) {
            faceAnalyzer.isFaceFrontal(face)
        } else {
            true
        }

        val headDirection = if (checkCentered) {
            faceAnalyzer.describeHeadPose(face)
        } else {
            "Looking Straight"
        }

        val rightEyeOpen = if (checkEyesOpen) {
            faceAnalyzer.isEyeOpen(face.leftEyeOpenProbability)
        } else {
            true
        }
        val leftEyeOpen = if (checkEyesOpen) {
            faceAnalyzer.isEyeOpen(face.rightEyeOpenProbability)
        } else {
            true
        }

        // classifyBrightness returns a label that the when below matches as a string; any label
        // other than the two matched there shows no brightness message.
        val isBrightness = if (checkBrightness) {
            imageCropper.classifyBrightness(croppedFaceBitmap, darkThreshold, brightThreshold)
        } else {
            "Optimal"
        }

        // Launch coroutine to calculate blurriness in background
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            // Runs on a new scope that is not tied to the activity and measures blur on a
            // quarter-size copy, so 640x480 becomes 160x120.
            val scaledDown = Bitmap.createScaledBitmap(
                bitmap,
                bitmap.width / 4,
                bitmap.height / 4,
                false
            )
            val score = ImageQualityAnalyzer.measureBlur(scaledDown)
            // This may land after the when below has already read blurry, in which case it applies
            // to a later frame.
            blurry = checkBlurry && score < blurThreshold
        }

        when {
            checkCentered && !faceFrontal -> binding.messageText.text =
                messageArray[1]

            checkEyesOpen && (!rightEyeOpen || !leftEyeOpen) -> binding.messageText.text =
                messageArray[2]

            checkCentered && headDirection == "Looking Upward" -> binding.messageText.text =
                messageArray[3]

            checkCentered && headDirection == "Looking Downward" -> binding.messageText.text =
                messageArray[4]

            checkBrightness && isBrightness == "Too dark" -> binding.messageText.text =
                messageArray[8]

            checkBrightness && isBrightness == "Too bright" -> binding.messageText.text =
                messageArray[9]

            checkBlurry && blurry -> binding.messageText.text =
                messageArray[7]
        }
    }

    /**
     * Encodes the frame as quality-100 JPEG on the calling thread, then on the main scope runs the
     * Python step and only afterwards closes the stream.
     */
    private fun saveBitmapAndEmbed(bitmap: Bitmap) {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val imageData = stream.toByteArray()

        coroutineScope.launch {

            PythonEmbeddingCoroutine(
                activity = this@FaceRecognitionActivity,
                imageData = imageData
            ).run()

            StreamCloseCoroutine(stream).run()

        }

    }


    /**
     * Each helper class wraps one step and switches dispatcher itself, so run can be called from
     * the main scope.
     */
    private class PythonEmbeddingCoroutine(
        private val activity: FaceRecognitionActivity,
        private val imageData: ByteArray
    ) {
        suspend fun run() {
            withContext(Dispatchers.IO) {
                // The Python call blocks, so it runs on the IO dispatcher; a Python None comes
                // back as null.
                val embedding = activity.createEmbedding.call(imageData)   // python function call..
                Log.d("FaceRecognitionSdk", "Python embedding created : $embedding")
                val embeddingString = embedding?.toString()

                Log.d("FaceRecognitionSdk", "Python embedding converted to double array : $embedding")

                // Called inside the IO block, so the result step's own switch to Main is what lets
                // it touch the camera and finish the activity.
                EmbeddingResultCoroutine(
                    embedding = embeddingString,
                    activity = activity,
                    imageData = imageData
                ).run()
            }
        }

        private class EmbeddingResultCoroutine(
            private val embedding: String?,
            private val activity: FaceRecognitionActivity,
            private val imageData: ByteArray
        ) {
            suspend fun run() {
                withContext(Dispatchers.Main) {
                    // A null result restarts the camera so capture can be tried again; otherwise
                    // the JPEG bytes and the embedding text go to the callback and the screen
                    // closes.
                    if (embedding == null) {
                        activity.cameraHelper.startCamera()
                    } else {
                        Log.d("FaceRecognitionSdk", "Face Embedding : $embedding")
                        callback?.onEmbeddingReady(imageData, embedding)
                        Log.d("FaceRecognitionSdk", "Python embedding captured")
                        activity.finish()
                    }
                }
            }
        }
    }

    private class StreamCloseCoroutine(
        private val stream: ByteArrayOutputStream
    ) {
        /**
         * Runs after the Python step because both are awaited in turn in the same coroutine;
         * closing a ByteArrayOutputStream has no effect on bytes already copied out.
         */
        suspend fun run() {
            withContext(Dispatchers.IO) {
                stream.close()
            }
        }
    }


    /**
     * The face icon turns ok only when the face is frontal and the head is straight; the status
     * icon mirrors the blink. The message text hides when all three hold.
     */
    private fun updateIndicators(
        faceFrontal: Boolean,
        headDirection: String,
        rightEyeOpen: Boolean,
        leftEyeOpen: Boolean,
        isBrightness: String
    ) {
        if ((faceFrontal && headDirection == "Looking Straight")) {
            binding.faceIcon.setImageResource(R.drawable.ic_face_ok)
        } else {
            binding.faceIcon.setImageResource(R.drawable.ic_face_neutral)
        }

        if (blinkDetected) {
            binding.statusIcon.setImageResource(R.drawable.ic_face_ok)
        } else {
            binding.statusIcon.setImageResource(R.drawable.ic_face_neutral)
        }

        if ((faceFrontal && headDirection == "Looking Straight") && blinkDetected) {
            // all 3 are good
            binding.messageText.visibility = View.GONE
        }
    }

    /**
     * Returns true only when every enabled check passes; disabled checks get passing values
     * ("Optimal", "Looking Straight", true), so they never block. Each call also refreshes the
     * indicator icons.
     */
    private fun analyzeFace(
        face: Face,
        bitmap: Bitmap,
        checkBlurry: Boolean,
        checkBrightness: Boolean,
        checkCentered: Boolean,
        checkEyesOpen: Boolean,
        checkWidthRatio: Boolean
    ): Boolean {
        val faceRect = face.boundingBox
        val faceWidth = faceRect.width()
        val faceHeight = faceRect.height()

        // Clamp to valid bitmap region

        val left = maxOf(0, faceRect.left)
        val top = maxOf(0, faceRect.top)
        val right = minOf(bitmap.width, left + faceWidth)
        val bottom = minOf(bitmap.height, top + faceHeight)
        val correctedWidth = right - left
        val correctedHeight = bottom - top

        if (correctedWidth <= 0 || correctedHeight <= 0) return false

        // Extract the face from the original bitmap
        val croppedFaceBitmap = imageCropper.cropBitmap(
            bitmap,
            left,
            top,
            correctedWidth,
            correctedHeight
        )

        val faceFrontal = if (checkCentered) {
            faceAnalyzer.isFaceFrontal(face)
        } else {
            true
        }

        val rightEyeOpen = if (checkEyesOpen) {
            faceAnalyzer.isEyeOpen(face.leftEyeOpenProbability)
        } else {
            true
        }
        val leftEyeOpen = if (checkEyesOpen) {
            faceAnalyzer.isEyeOpen(face.rightEyeOpenProbability)
        } else {
            true
        }

        val headDirection = if (checkCentered) {
            faceAnalyzer.describeHeadPose(face)
        } else {
            "Looking Straight"
        }

        val isBrightness = if (checkBrightness) {
            imageCropper.classifyBrightness(croppedFaceBitmap, darkThreshold, brightThreshold)
        } else {
            "Optimal"
        }

        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val scaledDown = Bitmap.createScaledBitmap(
                bitmap,
                bitmap.width / 4,
                bitmap.height / 4,
                false
            )
            val score = ImageQualityAnalyzer.measureBlur(scaledDown)
            // blurry starts true, so with the blur check on, frames fail until the first scoring job
            // completes.
            blurry = checkBlurry && score < blurThreshold
        }

        updateIndicators(
            faceFrontal,
            headDirection,
            rightEyeOpen,
            leftEyeOpen,
            isBrightness
        )

        // Any brightness label other than "Optimal" fails the frame, even one that is neither of
        // the two labels that get a guidance message.
        if (faceFrontal && rightEyeOpen && leftEyeOpen &&
            headDirection == "Looking Straight" && isBrightness == "Optimal" && !(checkBlurry && blurry)
        ) {
            // perfect
            return true
        } else {
            return false
        }

    }

    /**
     * Finishes explicitly after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Sets width and height to the same truncated value, so the viewfinder is square and
     * CircleOutlineProvider clips it to a full circle.
     */
    private fun setViewFinderSize(size: Float) {
        val params = viewFinder.layoutParams
        params.height = size.toInt()
        params.width = size.toInt()
        viewFinder.layoutParams = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        overlayView = binding.overlayView
        viewFinder = binding.previewView

        // The !! makes a missing messageArray extra throw here, before any frame is handled.
        messageArray = intent.getStringArrayExtra("messageArray")!!
        Log.d("Messages Got", messageArray[0])
        // A missing threshold extra becomes zero, and a missing check switch below becomes true.
        blurThreshold = intent.getIntExtra("blurThreshold", 0)
        darkThreshold = intent.getFloatExtra("darkThresholdLightning", 0f)
        brightThreshold = intent.getFloatExtra("brightThresholdLightning", 0f)

        checkImageBlurry = intent.getBooleanExtra("checkImageBlurry", true)
        checkImageBrightness = intent.getBooleanExtra("checkImageBrightness", true)
        checkFaceDirection = intent.getBooleanExtra("checkFaceDirection", true)
        checkEyesOpen = intent.getBooleanExtra("checkEyesOpen", true)
        checkFaceWidthRatio = intent.getBooleanExtra("checkFaceWidthRatio", true)

        binding.titleText.text = messageArray[0]

        // Python is started once per process; later activities reuse the running interpreter and
        // load the same script module.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
        pyInstance = Python.getInstance()
        module = pyInstance.getModule("script")
        // The !! turns a missing create_embedding into an exception during onCreate rather than at
        // capture time.
        createEmbedding = module.get("create_embedding")!!

        // The outline clips the preview to the circle sized by setViewFinderSize.
        viewFinder.outlineProvider = CircleOutlineProvider()
        viewFinder.clipToOutline = true

        // Removes itself on the first layout pass and does nothing else, so it fires once.
        viewFinder.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewFinder.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Must be built before startCamera below, since cameraHelper is lateinit and every start
        // path uses it.
        cameraHelper = CameraHelper(
            activity = this,
            lifecycleOwner = this,
            cameraExecutor = cameraExecutor,
            cameraSelector = defaultCamera,
            overlayView = overlayView,
            viewFinder = viewFinder,
            processImageProxy = ::handleImageProxy
        )

        startCamera()
        setupOverlay()
        setupClickListeners()
        applyMessageLabels()
    }

    /**
     * Removes any pending runnable, stops the frame executor and cancels the main scope.
     */
    override fun onDestroy() {
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        cameraExecutor.shutdown()
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Restarts the camera on return only when permission is already held; otherwise the permission
     * flow decides.
     */
    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) cameraHelper.startCamera()
    }

    /**
     * Receives the JPEG bytes that were embedded and the string form of the Python result.
     */
    interface EmbeddingCallback {
        fun onEmbeddingReady(imageData: ByteArray, embedding: String)
    }


}
