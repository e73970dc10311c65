/*
 * Drives the photo and video screens under Robolectric through Host, which registers a back and a
 * front camera and reads what CameraX has bound. Tests open each screen with an explicit intent,
 * compare the bound use cases by class name and click the screen's buttons. For a capture, they
 * complete CameraX's pending request with a test picture. tearDown unbinds and waits for the
 * cameras to close before Robolectric resets.
 */
package com.galnefen.camerasdk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.ImageCapture
import androidx.camera.core.imagecapture.TakePictureManager
import callbacks.CameraCallback
import com.galnefen.cameravideosdk.VideoActivity
import com.galnefen.facerecognitionlibrary.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraScreensTest {
    @Before
    fun setUp() = Host.prepare()

    @After
    fun tearDown() = Host.settle()

    /**
     * The screen is opened with its own intent, not with the host's last startActivity, which
     * Host.open otherwise reads.
     */
    private fun <T : Activity> open(screen: Class<T>) = Host.open(screen, Intent(Host.app, screen)).get()

    private fun boundNames() = Host.boundUseCases().map { it.javaClass.simpleName }

    private fun flipsCamera(screen: Activity, flipButton: Int) {
        // Each screen starts on the back camera; the click must rebind it on the front one.
        assertEquals(LENS_FACING_BACK, Host.boundLensFacing())
        screen.findViewById<View>(flipButton).performClick()
        Host.idleUntil { Host.boundLensFacing() == LENS_FACING_FRONT }
    }

    @Test
    fun photoScreenBindsPreviewAndCaptureAndFlips() {
        val screen = open(CameraActivity::class.java)
        assertEquals(listOf("Preview", "ImageCapture"), boundNames())
        // The photo screen's flip button uses the id flip_button, while the video screen's uses
        // flipButton.
        flipsCamera(screen, R.id.flip_button)
    }

    @Test
    fun captureHandsThePhotoAsJpegAndCloses() {
        var photo: ByteArray? = null
        CameraActivity.binding = object : CameraCallback {
            override fun onImageCaptured(imageData: ByteArray) { photo = imageData }
        }
        val screen = open(CameraActivity::class.java)
        screen.findViewById<View>(R.id.image_capture_button).performClick()
        // Robolectric's camera never produces the picture: the test hands one to the request that
        // the click issued, as CameraX does once the device has it.
        val capture = Host.boundUseCases().filterIsInstance<ImageCapture>().single()
        val manager = Host.field(capture, "mTakePictureManager") as TakePictureManager
        Host.idleUntil { manager.incompleteRequests.isNotEmpty() }
        // With 120-pixel stripes over 240 columns, x from 0 to 119 is grey 40 and x from 120 on is
        // grey 200. The samples at x 60 and x 180 check both.
        val picture = Host.stripes(40, 200, stripe = 120)
        manager.incompleteRequests.single().run { onImageCaptured(); onFinalResult(Host.Frame(picture)) }
        Host.idleUntil { photo != null }
        val jpeg = BitmapFactory.decodeByteArray(photo, 0, photo!!.size)
        assertEquals(picture.width to picture.height, jpeg.width to jpeg.height)
        for ((x, grey) in listOf(60 to 40, 180 to 200)) {
            // Two levels of tolerance absorb JPEG rounding, and each sample sits mid-stripe, away
            // from the edge.
            assertEquals(grey.toFloat(), Color.red(jpeg.getPixel(x, 160)).toFloat(), 2f)
        }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun videoScreenPreviewsFlipsAndCloses() {
        val screen = open(VideoActivity::class.java)
        assertEquals(listOf("Preview"), boundNames())
        flipsCamera(screen, R.id.flipButton)
        screen.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedPermissionClosesEachScreenWithItsToast() {
        // Denying before opening makes each screen ask for the permission instead of binding.
        shadowOf(Host.app).denyPermissions(android.Manifest.permission.CAMERA)
        for (screenClass in listOf(CameraActivity::class.java, VideoActivity::class.java)) {
            val screen = open(screenClass)
            assertTrue(Host.boundUseCases(screen).isEmpty())
            Host.answerPermission(screen, PackageManager.PERMISSION_DENIED)
            // Both screens show the same toast text.
            assertEquals("Please provide the permissions", ShadowToast.getTextOfLatestToast())
            assertTrue(screen.isFinishing)
        }
    }
}
