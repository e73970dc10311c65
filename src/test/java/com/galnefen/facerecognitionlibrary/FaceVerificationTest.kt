/*
 * Runs the face verification screen under Robolectric against an embedding taken from a
 * recognition run of the same picture. capture blinks, then repeats a good frame until the
 * screen's private capturedFaces list grows. The same striped picture verifies with similarity
 * near 1 and closes the screen. A picture striped the other way is rejected once with a rescan,
 * then rejected for good below the 0.9 given to the launcher.
 */
package com.galnefen.facerecognitionlibrary

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnefen.facerecognitionlibrary.Host.closeEyes
import com.galnefen.facerecognitionlibrary.Host.face
import com.galnefen.facerecognitionlibrary.Host.messages
import com.galnefen.facerecognitionlibrary.Host.show
import com.galnefen.facerecognitionlibrary.Host.showUntil
import com.galnefen.facerecognitionlibrary.Host.stripes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceVerificationTest {
    private val picture = stripes(60, 200)
    /**
     * Same greys as picture, but with 24-pixel horizontal stripes instead of 8-pixel vertical
     * ones.
     */
    private val otherPicture = stripes(60, 200, stripe = 24, vertical = false)
    private var result: Pair<Boolean, Double>? = null
    private lateinit var screen: FaceVerificationActivity

    @Before
    fun setUp() = Host.prepare()

    @After
    fun tearDown() = Host.settle()

    private fun start(embedding: String) {
        FaceRecognitionLauncher(Host.app).startFaceVerification(object : FaceRecognitionLauncher.FaceVerificationCallback {
            override fun onVerified(verified: Boolean, similarity: Double) { result = verified to similarity }
        }, messages, embedding, 0.9, 50, Host.darkThreshold, Host.brightThreshold, true, true, true, true, true)
        screen = Host.open(FaceVerificationActivity::class.java).get()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    private fun captures() = (FaceVerificationActivity::class.java.getDeclaredField("capturedFaces")
        .apply { isAccessible = true }.get(screen) as List<*>).size

    /**
     * Frames of [frame] until the screen captures one and hands it to the Python match; the match
     * may answer, and the screen rescan, before the capture's own frame is done.
     */
    private fun capture(frame: android.graphics.Bitmap) {
        // Waiting for growth past the current count lets a second capture in the same test wait
        // for its own entry.
        val before = captures()
        closeEyes(frame)
        showUntil(frame, face()) { captures() > before }
        assertEquals(messages[14], text(R.id.textNameSecond))
    }

    @Test
    fun samePictureIsVerified() {
        // Recognising the same picture first makes verification compare the picture with itself.
        start(Host.recognize(picture).embedding)
        capture(picture)
        Host.idleUntil { result != null }
        assertTrue(result!!.first)
        assertEquals(1.0, result!!.second, 0.01)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun otherPictureFailsOnceRescansThenFails() {
        start(Host.recognize(picture).embedding)
        capture(otherPicture)
        // After the first failure, the preview returns for another scan and the host hears nothing
        // yet.
        Host.idleUntil { shown(R.id.previewView) }
        assertTrue(shown(R.id.previewTitle))
        assertFalse(shown(R.id.textNameSecond))
        assertNull(result)
        assertFalse(screen.isFinishing)
        // The second failing capture ends the screen with a result.
        capture(otherPicture)
        Host.idleUntil { result != null }
        assertFalse(result!!.first)
        assertTrue(result!!.second < 0.9)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cameraWaitsForThePermissionAndStartsOnceGranted() {
        shadowOf(Host.app).denyPermissions(android.Manifest.permission.CAMERA)
        // A one-value embedding serves tests that make no capture.
        start("[1.0]")
        assertTrue(Host.boundUseCases(screen).isEmpty())
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.CAMERA)
        Host.answerPermission(screen, android.content.pm.PackageManager.PERMISSION_GRANTED)
        // Granting afterwards starts the camera without reopening the screen.
        Host.idleUntil { Host.boundUseCases(screen).isNotEmpty() }
    }

    @Test
    fun checksShowTheirMessagesWithThisScreensPoseLimits() {
        start("[1.0]")
        assertEquals(messages[0] + messages[19] + messages[20] + messages[21],
            text(R.id.titleText) + text(R.id.textNameFirst) + text(R.id.textStatusSecond) + text(R.id.previewTitle))
        show(picture, face())
        // Before any blink, open eyes only ask for one.
        assertEquals(messages[15], text(R.id.textStatusFirst))
        // The eyes closed here let the first open-eyed frame below complete the blink.
        closeEyes(picture)
        val dark = stripes(0, 30)
        // This screen's limits: yaw -10.5 fails while 10 passes; pitch 3.5 and -3.5 fail while 3
        // passes. A box spilling past the top, left and bottom still reaches the dark-frame
        // message, while one starting beyond the 320-pixel width gives messages[13].
        for ((shown, expected) in listOf(
            face(yaw = -10.5f) to messages[1],
            face(yaw = 10f, leftEyeOpen = 0.5f) to messages[2],
            face(pitch = 3.5f) to messages[3],
            face(pitch = -3.5f) to messages[4],
            face(pitch = 3f, box = Rect(-20, -20, 200, 300)) to messages[8],
            face(box = Rect(330, 0, 400, 100)) to messages[13],
        )) {
            show(dark, shown)
            assertEquals(expected, text(R.id.textStatusFirst))
        }
        // After the blink, imageFifth shows status_on rather than the recognition screen's
        // ic_face_ok.
        assertEquals(R.drawable.status_on, shadowOf(screen.findViewById<ImageView>(R.id.imageFifth).drawable).createdFromResId)
        show(stripes(230, 255), face())
        assertEquals(messages[9], text(R.id.textStatusFirst))
        // As on the recognition screen, 1 x 1 flat crops at exactly greys 60 and 200 pass the
        // brightness bounds and stop at messages[7].
        for (bound in listOf(60, 200)) {
            show(dark, face(yaw = 11f))
            showUntil(stripes(bound, bound), face(box = Rect(100, 2, 101, 3))) { text(R.id.textStatusFirst) == messages[7] }
        }
    }
}
