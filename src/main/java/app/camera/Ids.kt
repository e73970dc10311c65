/*
 * Gathers the library's view ids as constants in one object, so the bindings name each view
 * through Ids rather than through R directly. ActivityVideoBinding.bind, for one, looks up
 * previewView, flipButton and closeButton here and names a missing one by its resource name.
 */
package app.camera

import com.galnefen.facerecognitionlibrary.R

/**
 * The view ids that the bindings in app.ui.binding and databinding look up.
 */
object Ids {
    const val previewTitle = R.id.previewTitle
    const val textStatusSecond = R.id.textStatusSecond
    const val imageFirst = R.id.imageFirst
    const val contentLayout = R.id.contentLayout
    const val imageSecond = R.id.imageSecond
    const val imageThird = R.id.imageThird
    const val imageFourth = R.id.imageFourth
    const val imageFifth = R.id.imageFifth
    const val titleText = R.id.titleText
    const val textNameFirst = R.id.textNameFirst
    const val overlayView = R.id.overlayView
    const val textNameSecond = R.id.textNameSecond
    const val textStatusFirst = R.id.textStatusFirst
    const val previewView = R.id.previewView
    const val flipButton = R.id.flipButton
    const val closeButton = R.id.closeButton
}
