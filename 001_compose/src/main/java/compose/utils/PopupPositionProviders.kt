/*
 * Positions dropdown popups relative to their anchor. A composable converts dp paddings and a
 * reserved height into pixels and returns a cached provider. That provider's calculatePosition
 * tries to place the popup below the anchor, then above it, then beside it, and falls back to
 * below. When both inputs are zero, one shared provider is reused.
 */
package compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Shared provider for the all-zero case, created once at file load.
 */
val ZeroPaddingsDropdownMenuPositionProvider = dropdownMenuPositionProvider(anchorPadding = IntRect.Zero, minReservedHeight = 0)

@Composable
fun rememberDropdownMenuPositionProvider(
    anchorPadding: PaddingValues = PaddingValues(),
    reservedHeight: Dp = 0.dp,
): PopupPositionProvider {
    // anchorPadding
    val layoutDirection = LocalLayoutDirection.current
    val density = LocalDensity.current
    // Layout direction is a key because calculateLeftPadding and calculateRightPadding resolve
    // start and end padding differently in right-to-left layouts.
    val pixelPadding = remember(layoutDirection, density, anchorPadding) {
        IntRect(
            left = density.roundToPx(anchorPadding.calculateLeftPadding(layoutDirection)),
            top = density.roundToPx(anchorPadding.calculateTopPadding()),
            right = density.roundToPx(anchorPadding.calculateRightPadding(layoutDirection)),
            bottom = density.roundToPx(anchorPadding.calculateBottomPadding()),
        )
    }
    // reservedHeight
    val reservedHeightPixels = remember(density, reservedHeight) {
        density.roundToPx(reservedHeight)
    }
    // return
    if (pixelPadding == IntRect.Zero && reservedHeightPixels == 0) return ZeroPaddingsDropdownMenuPositionProvider
    return remember(pixelPadding, reservedHeightPixels) {
        dropdownMenuPositionProvider(pixelPadding, reservedHeightPixels)
    }
}

/**
 * anchorPadding widens the anchor on each side, so the popup keeps that gap from it.
 */
fun dropdownMenuPositionProvider(anchorPadding: IntRect, minReservedHeight: Int) = object : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        // height that has to fit below or above the anchor
        val reservedHeight = maxOf(minReservedHeight, popupContentSize.height)
        // Popup(position(x,y)) -> Box(ContentAlignment.TopStart)
        var bSideSelect = false // true when the popup is placed beside the anchor
        // Example: window height 800, anchor top 650, bottom 700, popup height 200, no padding.
        // Below fails because 700 > 800 - 200. Above succeeds because 650 - 200 >= 0, so y = 450.
        val y = when {
            // below the anchor
            anchorBounds.bottom + anchorPadding.bottom <= windowSize.height - reservedHeight ->
                anchorBounds.bottom + anchorPadding.bottom
            // above the anchor
            anchorBounds.top - anchorPadding.top - reservedHeight >= 0 ->
                anchorBounds.top - anchorPadding.top - popupContentSize.height
            // otherwise beside the anchor, preferring the right side
            maxOf(anchorBounds.left - anchorPadding.left, windowSize.width - anchorBounds.right - anchorPadding.right) >= popupContentSize.width &&
                    windowSize.height >= reservedHeight -> {
                bSideSelect = true
                // Aligns the popup top with the anchor top but lifts it so reservedHeight still
                // fits. Example: top 700, window 800, reserved 300, so y = min(700, 500) = 500.
                minOf(anchorBounds.top - anchorPadding.top, windowSize.height - reservedHeight)
            }
            // default
            else -> anchorBounds.bottom + anchorPadding.bottom
        }
        val x = when {
            // Example: anchor left 900, window width 1000, popup width 300, so x = min(900, 700) =
            // 700. A popup wider than the window is pinned at 0.
            !bSideSelect ->
                // Do not shift x-coordinate to the right to not overlay the anchor
                // Do not shift x-coordinate to the window right edge but to x window zero
                minOf(anchorBounds.left - anchorPadding.left, windowSize.width - popupContentSize.width).coerceAtLeast(0)
            // Beside placement prefers the right side when the popup width fits there.
            windowSize.width - (anchorBounds.right + anchorPadding.right) >= popupContentSize.width ->
                anchorBounds.right + anchorPadding.right
            // Otherwise the popup goes on the left, with its right edge at the padded anchor left.
            anchorBounds.left - anchorPadding.left - popupContentSize.width >= 0 ->
                anchorBounds.left - anchorPadding.left - popupContentSize.width
            else ->
                0
        }
        return IntOffset(x, y)
    }
}
