/*
 * Runs the face recognition screen under Robolectric. The launcher starts it with the test's
 * messages, Host hands frames with built ML Kit faces to the bound analyzer, and assertions read
 * the status text and icons. A blink must come before frames are judged. The checks then report
 * yaw, eyes, pitch, brightness and framing by message index, and a passing frame hands a JPEG and
 * an embedding to the host and closes the screen.
 */
package com.galnefen.facerecognitionlibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import com.galnefen.facerecognitionlibrary.Host.closeEyes
import com.galnefen.facerecognitionlibrary.Host.face
import com.galnefen.facerecognitionlibrary.Host.messages
import com.galnefen.facerecognitionlibrary.Host.show
import com.galnefen.facerecognitionlibrary.Host.stripes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceRecognitionTest {
    private val frame = stripes(60, 200)
    private lateinit var screen: FaceRecognitionActivity

    @Before
    fun setUp() = Host.prepare()

    @After
    fun tearDown() = Host.settle()

    /**
     * Only the blur threshold and the blur-check switch vary between tests; the brightness bounds
     * stay at greys 60 and 200.
     */
    private fun start(blurThreshold: Int = 50, checkImageBlurry: Boolean = true) {
        FaceRecognitionLauncher(Host.app).startFaceRecognition(object : FaceRecognitionLauncher.FaceRecognitionCallback {
            override fun onFaceRecognized(imageData: ByteArray, embedding: String?) {}
        }, messages, blurThreshold, Host.darkThreshold, Host.brightThreshold, true, true, true, checkImageBlurry, true)
        screen = Host.open(FaceRecognitionActivity::class.java).get()
    }

    private fun status() = screen.findViewById<TextView>(R.id.textStatusFirst).text.toString()
    private fun icon(id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * The opening frame is dark (greys 0 and 30). Once the blink counts, the status moves past the
     * blink request to messages[8] for that darkness.
     */
    private fun blink() {
        closeEyes(frame)
        show(stripes(0, 30), face())
        assertEquals(messages[8], status())
    }

    @Test
    fun blinkThenGoodFrameHandsJpegAndEmbeddingToHost() {
        val recognized = Host.recognize(frame)
        val jpeg = BitmapFactory.decodeByteArray(recognized.jpeg, 0, recognized.jpeg.size)
        // The 240 x 320 camera frame comes back as a 320 x 240 JPEG.
        assertEquals(320 to 240, jpeg.width to jpeg.height)
        assertEquals(256, recognized.embedding.removeSurrounding("[", "]").split(", ").map { it.toDouble() }.size)
        assertEquals(messages[0], recognized.screen.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(messages[10], recognized.screen.findViewById<TextView>(R.id.textNameSecond).text.toString())
        assertTrue(recognized.screen.isFinishing)
    }

    @Test
    fun blinkIsAClosureOfAtMost1500Milliseconds() {
        start()
        show(frame, face())
        // Open eyes without a blink only ask for one (messages[15]), and imageFifth stays neutral.
        assertEquals(messages[15], status())
        assertEquals(R.drawable.ic_face_neutral, icon(R.id.imageFifth))
        closeEyes(frame)
        // 1600 ms of closed eyes exceeds the 1500 ms window, so the next open frame still asks for
        // a blink.
        Thread.sleep(1600)
        show(stripes(0, 30), face())
        assertEquals(messages[15], status())
        blink()
        assertEquals(R.drawable.ic_face_ok, icon(R.id.imageFifth))
    }

    @Test
    fun failingChecksShowTheirMessagesInOrderAtTheirLimits() {
        start()
        blink()
        val dark = stripes(0, 30)
        val bright = stripes(230, 255)
        // Traced limits: yaw 10.5 fails while 10 and -10 pass; eye openness 0.5 fails while 0.51
        // passes; pitch 20.5 and -20.5 fail while 20 passes. Yaw is checked before the eyes, and
        // the eyes before pitch, so the first failing message shows.
        for ((shown, expected) in listOf(
            face(yaw = 10.5f, pitch = 30f, leftEyeOpen = 0.2f) to messages[1],
            face(yaw = -10f, pitch = 30f, leftEyeOpen = 0.5f) to messages[2],
            face(yaw = 10f, pitch = 30f, rightEyeOpen = 0.5f) to messages[2],
            face(pitch = 20.5f) to messages[3],
            face(pitch = -20.5f) to messages[4],
            face(pitch = 20f, leftEyeOpen = 0.51f) to messages[8],
            face(pitch = -20f) to messages[8],
        )) {
            show(dark, shown)
            assertEquals(shown.headEulerAngleY.toString() + "/" + shown.headEulerAngleX, expected, status())
        }
        assertEquals(R.drawable.ic_face_ok, icon(R.id.imageFirst))
        // imageFirst falls back to neutral as soon as the yaw check fails again.
        show(bright, face(yaw = 11f))
        assertEquals(R.drawable.ic_face_neutral, icon(R.id.imageFirst))
        show(bright, face())
        assertEquals(messages[9], status())
        // The 1 x 1 face crop at exactly greys 60 and 200 passes the inclusive brightness bounds
        // and stops at messages[7]. The turned-head frame changes the status first, so each wait
        // sees a fresh messages[7].
        for (bound in listOf(60, 200)) {
            show(bright, face(yaw = 11f))
            Host.showUntil(stripes(bound, bound), face(box = Rect(100, 2, 101, 3))) { status() == messages[7] }
        }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun blurCheckOffAcceptsAFlatFrameAndCropIsClampedToTheFrame() {
        // A threshold of 1000, with the blur check off, shows that a flat grey-128 frame is still
        // accepted.
        start(blurThreshold = 1000, checkImageBlurry = false)
        closeEyes(frame)
        // The face box runs past all four edges of the 320 x 240 frame, so the crop must be
        // clamped for the capture to succeed.
        Host.showUntil(Host.stripes(128, 128), face(box = Rect(-50, -50, 400, 300))) { screen.isFinishing }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.previewView).visibility)
        assertEquals(Color.GREEN, borderColor(screen.findViewById(R.id.overlayView)))
    }

    @Test
    fun faceBoxOutsideTheFrameShowsItsMessage() {
        start()
        blink()
        // A box starting at x 330, beyond the 320-pixel width, gives messages[13].
        show(frame, face(box = Rect(330, 40, 400, 200)))
        assertEquals(messages[13], status())
    }

    @Test
    fun noFaceOrManyFacesShowTheirMessageAndAskForANewBlink() {
        start()
        for ((faces, expected) in listOf(emptyArray<com.google.mlkit.vision.face.Face>() to messages[11],
            arrayOf(face(), face()) to messages[12])) {
            blink()
            show(frame, *faces)
            // No face gives messages[11] and two faces give messages[12]; either way, the next
            // single face must blink again.
            assertEquals(expected, status())
            show(frame, face())
            assertEquals(messages[15], status())
        }
    }

    @Test
    fun retrySwitchesCameraAndAsksForANewBlinkAndBackCloses() {
        start()
        assertEquals(CameraSelector.LENS_FACING_BACK, Host.boundLensFacing())
        blink()
        // imageFourth flips the camera and resets the blink; imageThird closes the screen.
        screen.findViewById<View>(R.id.imageFourth).performClick()
        Host.idleUntil { Host.boundLensFacing() == CameraSelector.LENS_FACING_FRONT }
        show(frame, face())
        assertEquals(messages[15], status())
        screen.findViewById<View>(R.id.imageThird).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedCameraClosesTheScreenWithAToast() {
        shadowOf(Host.app).denyPermissions(android.Manifest.permission.CAMERA)
        start()
        assertTrue(Host.boundUseCases(screen).isEmpty())
        Host.answerPermission(screen, android.content.pm.PackageManager.PERMISSION_DENIED)
        assertEquals("Permission is not granted by user", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun overlayCircleShowsThePreviewBeneath() {
        start()
        val overlay = screen.findViewById<OverlayView>(R.id.overlayView)
        val content = screen.findViewById<View>(android.R.id.content)
        // Renders the whole content view and reads the pixel under the circle's centre. Getting
        // the same colour with the overlay hidden shows that the circle lets the preview through.
        fun centre() = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
            .also { content.draw(Canvas(it)) }.getPixel(overlay.circleCenterX.toInt(), overlay.circleCenterY.toInt())
        val withOverlay = centre()
        overlay.visibility = View.INVISIBLE
        assertEquals(Integer.toHexString(centre()), Integer.toHexString(withOverlay))
    }

    private fun borderColor(overlay: OverlayView) =
        (OverlayView::class.java.getDeclaredField("borderPaint").apply { isAccessible = true }.get(overlay)
            as android.graphics.Paint).color
}
