package app.camera

import android.graphics.Bitmap

class ImageQualityChecker {

    /**
     * Computes and returns the average brightness of the given [bitmap].
     */
    private fun computeAverageBrightness(bitmap: Bitmap): Float {
        var totalBrightness = 0f
        // A zero-size bitmap gives 0 pixels, so the average is 0f / 0 = NaN.
        val totalPixels = bitmap.width * bitmap.height
        val pixels = IntArray(totalPixels)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (pixel in pixels) {
            // The alpha byte is ignored; only the colour channels count.
            val r = pixel shr 16 and 0xFF
            val g = pixel shr 8 and 0xFF
            val b = pixel and 0xFF
            // The weights sum to 1, so brightness stays within 0..255. For example, pure red
            // (255,0,0) gives about 76.2.
            val brightness = 0.299f * r + 0.587f * g + 0.114f * b
            totalBrightness += brightness
        }
        return totalBrightness / totalPixels
    }

    /**
     * Classifies the brightness of the given [faceBitmap] based on provided threshold values.
     *
     * @param faceBitmap The bitmap representing the detected face.
     * @param minBrightness Minimum threshold for optimal brightness.
     * @param maxBrightness Maximum threshold for optimal brightness.
     * @return Classification result as one of "Too dark", "Too bright", or "Optimal".
     */
    fun classifyBrightness(faceBitmap: Bitmap, minBrightness:Float, maxBrightness:Float): String {
        val brightness = computeAverageBrightness(faceBitmap)
        // Both bounds are inclusive, so a value equal to either bound is Optimal. NaN fails both
        // comparisons and is also Optimal.
        return when {
            brightness < minBrightness -> {
                "Too dark"
            }
            brightness > maxBrightness -> {
                "Too bright"
            }
            else -> {
                "Optimal"
            }
        }
    }

    /**
     * Crops the original bitmap according to the given rectangle coordinates.
     *
     * @param originalBitmap The original captured image.
     * @param boundingBoxLeft The left coordinate of the bounding box.
     * @param boundingBoxTop The top coordinate of the bounding box.
     * @param boundingBoxWidth The width of the bounding box.
     * @param boundingBoxHeight The height of the bounding box.
     * @return The cropped bitmap portion containing the face.
     */
    fun cropBitmap(
        originalBitmap: Bitmap,
        boundingBoxLeft: Int,
        boundingBoxTop: Int,
        boundingBoxWidth: Int,
        boundingBoxHeight: Int
    ): Bitmap {
        // Width and height are clamped to the right and bottom edges. For example, left 300 and
        // width 100 on a 360-wide bitmap gives width 60. Left and top must already lie inside the
        // bitmap, or createBitmap throws.
        return Bitmap.createBitmap(
            originalBitmap,
            boundingBoxLeft,
            boundingBoxTop,
            boundingBoxWidth.coerceAtMost(originalBitmap.width - boundingBoxLeft),
            boundingBoxHeight.coerceAtMost(originalBitmap.height - boundingBoxTop)
        )
    }
}
