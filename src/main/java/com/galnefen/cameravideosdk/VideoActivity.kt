/*
 * Shows a video camera screen with a preview, a flip button and a close button, using a view
 * binding for its layout. On create it checks VideoPermissions.REQUIRED_PERMISSIONS and either
 * starts the camera or requests the missing permissions under REQUEST_CODES, and
 * onRequestPermissionsResult starts the camera or shows a toast and finishes. startCamera hands
 * this activity and the camera provider future to ProviderReadyRunnable, which runs on the main
 * thread once the provider is ready. onResume clears pending handler work and restarts the camera
 * when all permissions are held, while onPause and onDestroy drop the recording reference.
 */
package com.galnefen.cameravideosdk

import androidx.camera.core.UseCaseGroup

import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import callbacks.VideoCallback

import databinding.ActivityVideoBinding

import androidx.appcompat.app.AppCompatActivity

import permissions.VideoPermissions

import runnables.ProviderReadyRunnable

import videoclicks.VideoClickListener

class VideoActivity : AppCompatActivity() {


    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var useCaseGroup: UseCaseGroup? = null
    var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    lateinit var binding: ActivityVideoBinding
    private lateinit var handler: Handler

    companion object {
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise this
         * screen's own request.
         */
        private const val REQUEST_CODES = 4817

        /**
         * One value shared by every instance through the companion.
         */
        var videoSource: VideoCallback? = null
    }

    @SuppressLint("RestrictedApi")
    fun startCamera() {

        binding.previewView.scaleType = PreviewView.ScaleType.FIT_CENTER

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The activity comes before the future here, the reverse of the argument order on the
        // photo screen.
        cameraProviderFuture.addListener(
            ProviderReadyRunnable(ProviderReadyRunnable.VIDEO_SCREEN,this,cameraProviderFuture), ContextCompat.getMainExecutor(this))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so the layout is drawn behind the system bars.
        enableEdgeToEdge()

        // Inflate the layout
        binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Created here so the handler exists before onResume or onDestroy clear it.
        handler = Handler(Looper.getMainLooper())
        // Request camera permissions
        for (permission in VideoPermissions.REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, VideoPermissions.REQUIRED_PERMISSIONS, REQUEST_CODES)
                break
            }
            // Reached only when no earlier permission was missing, because a missing one requests
            // them all and breaks out first.
            if (permission == VideoPermissions.REQUIRED_PERMISSIONS.last()) {
                startCamera()
            }
        }

        // The flip listener gets the mode value 0 plus this activity and the binding.
        binding.flipButton.setOnClickListener(VideoClickListener(0, this, binding))

        binding.closeButton.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode== REQUEST_CODES){
            // Grant state is read again from checkSelfPermission, not from grantResults, so every
            // permission in the list must currently be held.
            if(VideoPermissions.REQUIRED_PERMISSIONS.all {
                    ContextCompat.checkSelfPermission(
                        baseContext, it) == PackageManager.PERMISSION_GRANTED}){

                startCamera()

            }else{
                Toast.makeText(this, "Please provide the permissions", Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        }else{
            // Any other request code also ends the screen with the same message.
            Toast.makeText(this, "Please provide the permissions", Toast.LENGTH_SHORT)
                .show()
            finish()
        }


    }


    public override fun onResume() {
        super.onResume()
        // A null token removes every pending callback and message posted to this handler.
        handler?.removeCallbacksAndMessages(null)
        if (VideoPermissions.REQUIRED_PERMISSIONS.all {
                ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        }
    }



    public override fun onDestroy() {
        super.onDestroy()
        recording = null
        handler?.removeCallbacksAndMessages(null)

    }

    public override fun onPause() {
        super.onPause()
        // Clears the field when the screen leaves the foreground.
        recording = null
    }


}
