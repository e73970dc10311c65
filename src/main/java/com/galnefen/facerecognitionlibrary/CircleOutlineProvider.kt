/*
 * Clips a view to a circle whose diameter equals the view's width, drawn from the top-left corner.
 */
package com.galnefen.facerecognitionlibrary

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val size = view.width
        outline.setOval(0, 0, size, size)
    }
}
