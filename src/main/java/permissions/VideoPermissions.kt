package permissions

import com.galnefen.camerasdk.CameraActivity

/**
 * The video screen only previews and records nothing, so it asks for what the photo screen asks for.
 */
object VideoPermissions {
    val REQUIRED_PERMISSIONS = CameraActivity.REQUIRED_PERMISSIONS
}
