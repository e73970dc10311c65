/*
 * Unchecked exception that carries the EncodedImage involved alongside its message.
 */
package app.imaging

import image.EncodedImage

class EncodedImageException(
    message: String?,
    val encodedImage: EncodedImage
): RuntimeException(message)
