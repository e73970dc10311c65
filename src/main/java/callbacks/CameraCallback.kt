package callbacks

/**
 * Set by the host app in CameraActivity.binding before it starts the photo screen; receives the
 * photo as JPEG bytes.
 */
interface CameraCallback {
    fun onImageCaptured(imageData: ByteArray)
}
