package com.galnefen.camerasdk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import callbacks.CameraCallback
import com.galnefen.cameravideosdk.VideoActivity
import com.galnefen.facerecognitionlibrary.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraScreensTest {
    @Before
    fun setUp() = Host.prepare()

    private fun <T : Activity> open(screen: Class<T>) = Host.open(screen, Intent(Host.app, screen)).get()

    private fun boundNames() = Host.boundUseCases().map { it.javaClass.simpleName }

    private fun flipsCamera(screen: Activity, flipButton: Int) {
        assertEquals(LENS_FACING_BACK, Host.boundLensFacing())
        screen.findViewById<View>(flipButton).performClick()
        Host.idleUntil { Host.boundLensFacing() == LENS_FACING_FRONT }
    }

    @Test
    fun photoScreenBindsPreviewAndCaptureAndFlips() {
        val screen = open(CameraActivity::class.java)
        assertEquals(listOf("Preview", "ImageCapture"), boundNames())
        flipsCamera(screen, R.id.flip_button)
    }

    @Test
    fun captureAsksTheBoundImageCaptureForAPhoto() {
        var photo: ByteArray? = null
        CameraActivity.binding = object : CameraCallback {
            override fun onImageCaptured(imageData: ByteArray) { photo = imageData }
        }
        val screen = open(CameraActivity::class.java)
        screen.findViewById<View>(R.id.image_capture_button).performClick()
        // Robolectric's camera opens but never produces an image: the request is issued and waits.
        Host.idleUntil {
            ShadowLog.getLogsForTag("TakePictureManagerImpl").any { "Issue the next TakePictureRequest" in it.msg }
        }
        assertNull(photo)
        assertFalse(screen.isFinishing)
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
        shadowOf(Host.app).denyPermissions(android.Manifest.permission.CAMERA)
        for (screenClass in listOf(CameraActivity::class.java, VideoActivity::class.java)) {
            val screen = open(screenClass)
            val request = shadowOf(screen).lastRequestedPermission
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Please provide the permissions", ShadowToast.getTextOfLatestToast())
            assertTrue(screen.isFinishing)
        }
    }
}
