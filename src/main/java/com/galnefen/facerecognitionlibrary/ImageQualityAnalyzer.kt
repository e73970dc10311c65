/*
 * Scores how sharp a bitmap is: it converts the bitmap to grayscale, applies a 3x3 Laplacian at
 * each interior pixel and returns the variance of the absolute responses. Higher values mean
 * stronger edges, and lower values mean a blurrier image. All logic lives in the companion object,
 * so callers use measureBlur without creating an instance.
 */
package com.galnefen.facerecognitionlibrary

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

abstract class ImageQualityAnalyzer {
    companion object {

        /**
         * If the bitmap is narrower or shorter than 3 pixels, both loops are empty and the result
         * is 0.
         */
        private fun laplacianVariance(bitmap: Bitmap): Double {
            val laplacianKernel =
                arrayOf(
                    intArrayOf(-1, -1, -1),
                    intArrayOf(-1, 8, -1),
                    intArrayOf(-1, -1, -1)
                )

            // Border pixels are skipped so that each 3x3 window stays inside the bitmap. The
            // kernel is symmetric, so swapping ky and kx does not change the sum.
            val result =
                (1 until bitmap.width - 1).sumOf { x ->
                    (1 until bitmap.height - 1).sumOf { y ->
                        (-1..1).sumOf { ky ->
                            (-1..1).sumOf { kx ->
                                val pixel = bitmap.getPixel(x + ky, y + kx)
                                // The input is already grayscale with equal channels, so red alone
                                // gives the gray level.
                                val gray = Color.red(pixel)
                                gray * laplacianKernel[ky + 1][kx + 1]
                            }
                        }.let { abs(it.toDouble()) }
                    }
                }

            // Calculate the mean
            val mean = result / (bitmap.width * bitmap.height)

            // Calculate variance
            val variance = (1 until bitmap.width - 1).sumOf { x ->
                (1 until bitmap.height - 1).sumOf { y ->
                    val sum = (-1..1).sumOf { ky ->
                        (-1..1).sumOf { kx ->
                            val pixel = bitmap.getPixel(x + ky, y + kx)
                            val gray = Color.red(pixel)
                            gray * laplacianKernel[ky + 1][kx + 1]
                        }
                    }
                    abs(sum.toDouble()).let { diff -> (diff - mean) * (diff - mean) }
                }
            }

            // Both the mean and the variance divide by the full pixel count. For a 10x10 bitmap
            // that count is 100, while only its 64 interior pixels contribute.
            return variance / (bitmap.width * bitmap.height)
        }

        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val grayscaleBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            for (x in 0 until bitmap.width) {
                for (y in 0 until bitmap.height) {
                    val pixel = bitmap.getPixel(x, y)
                    // The weights sum to 1, so gray stays within 0..255.
                    val gray =
                        (0.3 * Color.red(pixel) + 0.59 * Color.green(pixel) + 0.11 * Color.blue(
                            pixel
                        )).toInt()
                    grayscaleBitmap.setPixel(x, y, Color.rgb(gray, gray, gray))
                }
            }
            return grayscaleBitmap
        }

        /**
         * Reads each pixel once for grayscale, then nine times per interior pixel in each of the
         * two Laplacian passes.
         */
        fun measureBlur(bitmap: Bitmap): Double {
            return laplacianVariance(bitmap = toGrayscale(bitmap))
        }

    }
}
