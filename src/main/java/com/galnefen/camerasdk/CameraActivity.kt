/*
 * Shows a photo camera screen with a live preview, a capture button and a camera-flip button. On
 * create it checks each entry of REQUIRED_PERMISSIONS and either starts the camera or requests
 * them all through permissionLauncher, whose result starts the camera or closes the screen.
 * startCamera asks for the process camera provider and hands the future and this activity to
 * ProviderReadyRunnable, run on the main thread once the provider is ready. onResume starts the
 * camera again whenever every permission is granted, so with permissions already held startCamera
 * runs from both onCreate and onResume.
 */
package com.galnefen.camerasdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import callbacks.CameraCallback

import cameraclicks.CameraClickListener

import androidx.appcompat.app.AppCompatActivity

import runnables.ProviderReadyRunnable

class CameraActivity : AppCompatActivity() {


    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var imageCaptureButton: ImageView
    private lateinit var btnFlipCamera: ImageView
    lateinit var viewFinder: PreviewView
    var imageCapture: ImageCapture? = null
     var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private val handler = Handler(Looper.getMainLooper())

    companion object {

        // Kept in the companion, so one value is shared by every instance of this activity and
        // stays set across recreation.
        var binding: CameraCallback? = null

        val REQUIRED_PERMISSIONS =
            mutableListOf (
                Manifest.permission.CAMERA
            ).apply {
                // API 28 and below also need the storage write permission, so on those versions
                // the array holds two entries instead of one.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }.toTypedArray()



    }

    @SuppressLint("RestrictedApi")
    fun startCamera() {

        // FIT_CENTER shows the whole camera frame inside the view, letterboxed rather than
        // cropped.
        viewFinder.scaleType = PreviewView.ScaleType.FIT_CENTER

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)



        // The listener runs on the main executor, so ProviderReadyRunnable can touch views and the
        // lifecycle directly.
        cameraProviderFuture.addListener(ProviderReadyRunnable(ProviderReadyRunnable.PHOTO_SCREEN,cameraProviderFuture, this), ContextCompat.getMainExecutor(this))

    }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_camera)
            imageCaptureButton = findViewById(R.id.image_capture_button)
            btnFlipCamera = findViewById(R.id.flip_button)
            viewFinder = findViewById(R.id.viewFinder)

            // Request camera permissions
            for (permission in REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(
                        baseContext, permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionLauncher.launch(REQUIRED_PERMISSIONS)
                    break
                }
                // Reached only when no earlier permission was missing, because a missing one
                // launches the request and breaks out first.
                if (permission == REQUIRED_PERMISSIONS.last()) {
                    startCamera()
                }
            }



            // Set up the listeners for the capture and flip buttons
            imageCaptureButton.setOnClickListener(CameraClickListener(this, 0))

            // Both buttons use the same listener class, told apart by the second argument: the
            // capture button gets 0 and the flip button gets 1.
            btnFlipCamera.setOnClickListener(CameraClickListener(this, 1))



    }

    override fun onResume() {
        super.onResume()
        if (REQUIRED_PERMISSIONS.all {
                ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        }
    }


    /**
     * Declared as a property so registration happens at construction, before the activity starts,
     * as the result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()){
        // An empty result map also passes here, since all on an empty collection is true.
        if (it.values.all { it == true } ) {

            startCamera()

        } else {
            Toast.makeText(this, "Please provide the permissions", Toast.LENGTH_SHORT)
                .show()
            finish()
        }

    }


}
