/*
 * Checks that cropBitmap trims a box running past the frame: a 100 x 100 box at (300, 200) in a
 * 360 x 240 frame keeps only 60 x 40.
 */
package app.camera

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageQualityCheckerTest {
    @Test
    fun cropIsClampedToTheRightAndBottomEdges() {
        val frame = Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888)
        val crop = ImageQualityChecker().cropBitmap(frame, 300, 200, 100, 100)
        assertEquals(60 to 40, crop.width to crop.height)
    }
}
