/*
 * Bundles width, color, circle radius, two Double-to-String formatters and a nullable text shadow
 * color into one immutable value.
 */
package compose.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class GraphHoverLineProperties(
    val width: Dp,
    val color: Color,
    val circleRadius: Dp,
    val xFormatter: (Double) -> String,
    val yFormatter: (Double) -> String,
    val textShadowColor: Color?
)
