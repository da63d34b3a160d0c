package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import org.jetbrains.skia.Image
import org.xml.sax.InputSource

/**
 * The vector image (an Android vector drawable) at this classpath resource path.
 */
@Composable
fun String.xmlResourceImageVector(): ImageVector {
    // Density is part of the remember key, so the vector is loaded again when the screen density
    // changes.
    val density = LocalDensity.current
    return remember(this, density) {
        // The lookup uses the class loader that loaded IxlavikTheme, whose paths take no leading
        // slash; a missing vector is an error, unlike a missing bitmap.
        val stream = IxlavikTheme::class.java.classLoader.getResourceAsStream(this)
            ?: error("Missing resource $this")
        // The stream is closed once the XML has been parsed.
        stream.use { loadXmlImageVector(InputSource(it), density) }
    }
}

/**
 * A painter of the bitmap image at this classpath resource path; an empty painter when there is no
 * such resource.
 */
@Composable
fun String.bitmapResourcePainter(): Painter = remember(this) {
    // A missing bitmap gives a transparent painter instead of failing, so the image simply takes
    // up empty space.
    IxlavikTheme::class.java.classLoader.getResourceAsStream(this)?.use {
        // The whole file is read into memory and decoded by Skia.
        BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap())
    } ?: ColorPainter(Color.Transparent)
}
