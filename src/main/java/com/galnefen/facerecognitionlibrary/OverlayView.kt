package com.galnefen.facerecognitionlibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

/**
 * Darkened full-view overlay with a transparent circular window and a coloured outline.
 */
class OverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    init {
        // An offscreen layer of its own keeps CLEAR to this view, so the circle shows the preview
        // beneath instead of erasing through the window.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private val backgroundPaint =
            Paint().apply {
                color = Color.parseColor("#60000000") // Adjust for background transparency
                style = Paint.Style.FILL
            }

    private val clearPaint =
            Paint().apply {
                color = Color.TRANSPARENT
                // CLEAR erases the pixels already drawn in this view's layer under the circle, so
                // drawing order matters. The background must come first.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

    private val borderPaint =
            Paint().apply {
                color = Color.RED // Outline color
                style = Paint.Style.STROKE
                // Values in dp are scaled by density. At density 2 this is a 4px stroke.
                strokeWidth = 2 * resources.displayMetrics.density // Outline width
            }

    /**
     * Changing these fields does not redraw. The new values show only after something calls
     * invalidate().
     */
    var circleRadius = 100 * resources.displayMetrics.density // Circle radius
    /**
     * Screen-centre defaults are replaced with the view's own centre once onSizeChanged runs.
     */
    var circleCenterX = resources.displayMetrics.widthPixels / 2f
    var circleCenterY = resources.displayMetrics.heightPixels / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the background first
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

        // Clear the circle area by drawing a transparent circle
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, clearPaint)

        // Draw the outline around the cleared circle
        canvas.drawCircle(
                circleCenterX,
                circleCenterY,
                circleRadius + borderPaint.strokeWidth / 2,
                borderPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        circleCenterX = w / 2f
        circleCenterY = h / 2f
        invalidate()
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate() // Redraw the view
    }
}
