package app.camera

import com.galnefen.facerecognitionlibrary.R

/**
 * The layouts that the bindings in app.ui.binding and databinding inflate.
 */
object Layouts {
    const val activityLayout = R.layout.activity_layout
    const val detailLayout = R.layout.detail_layout
    const val activityVideo = R.layout.activity_video
}
