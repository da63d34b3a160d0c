package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition

public interface EasyTooltipPlacement {
    /**
     * Create and return a [PopupPositionProvider].
     *
     * @param tooltipAreaBounds the bounds of the [TooltipHost.content] containing component.
     * @param cursorPosition the current position of the cursor.
     */
    @Composable
    public fun positionProvider(tooltipAreaBounds: Rect, cursorPosition: Offset): PopupPositionProvider

    /**
     * Make the tooltip follow the cursor relative to the [TooltipHost]'s content.
     * By default, will display the tooltip below and at the right of the cursor.
     *
     * @param offset the offset to allow for the tooltip to not directly cover the mouse tip.
     * @param alignment the alignment of the tooltip in relation to the cursor position.
     * @param windowMargin the margin of which the tooltip will keep to the edges of the window.
     */
    public class Cursor(
        private val offset: DpOffset = EasyTooltipPlacement.DefaultCursorOffset,
        private val alignment: Alignment = Alignment.BottomEnd,
        private val windowMargin: Dp = 4.dp,
    ) : EasyTooltipPlacement {
        @Composable
        override fun positionProvider(tooltipAreaBounds: Rect, cursorPosition: Offset): PopupPositionProvider {
            // The provider is remembered, so a new cursor position yields an updated provider
            // without rebuilding this placement.
            return rememberPopupPositionProviderAtPosition(
                positionPx = cursorPosition,
                offset = offset,
                alignment = alignment,
                windowMargin = windowMargin,
            )
        }
    }

    /**
     * Make the tooltip follow a specific element relative to the [TooltipHost]'s content.
     *
     * @param anchor the anchor point of the element, relative to the element
     * @param alignment the alignment of the tooltip in relation to the anchored position.
     * @param offset the offset to allow for the tooltip to be moved from the computed position.
     */
    public class Element(
        private val anchor: Alignment = Alignment.BottomCenter,
        private val alignment: Alignment = Alignment.BottomCenter,
        private val offset: DpOffset = DpOffset.Zero,
    ) : EasyTooltipPlacement {
        @Composable
        override fun positionProvider(tooltipAreaBounds: Rect, cursorPosition: Offset): PopupPositionProvider {
            // Only the area bounds are used here; the cursor position is ignored, so the tooltip
            // stays fixed to the element while the cursor moves. Bounds are rounded to whole
            // pixels first.
            return rememberPopupPositionProviderAtRect(
                tooltipAreaBounds.roundToIntRect(),
                anchor,
                alignment,
                offset,
            )
        }
    }

    public companion object {

        /**
         * A one-dp shift in each direction keeps the tooltip from sitting directly under the mouse
         * tip.
         */
        internal val DefaultCursorOffset: DpOffset = DpOffset(1.dp, 1.dp)

        /**
         * Tooltip at the bottom center of the element
         */
        public val ElementBottomCenter: Element = ElementBottomCenter()

        /**
         * The same alignment is used for both anchor and tooltip, so the tooltip's bottom center
         * lines up with the element's bottom center.
         */
        public fun ElementBottomCenter(offset: DpOffset = DpOffset.Zero): Element =
            Element(
                Alignment.BottomCenter,
                Alignment.BottomCenter,
                offset,
            )

        /**
         * Tooltip at the top center of the element
         */
        public val ElementTopCenter: Element = ElementTopCenter()

        /**
         * The tooltip's top center lines up with the element's top center.
         */
        public fun ElementTopCenter(offset: DpOffset = DpOffset.Zero): Element =
            Element(
                Alignment.TopCenter,
                Alignment.TopCenter,
                offset,
            )

        public val ElementCenterEnd: Element = ElementCenterEnd()

        /**
         * The tooltip's end center lines up with the element's end center; end follows layout
         * direction.
         */
        public fun ElementCenterEnd(offset: DpOffset = DpOffset.Zero): Element =
            Element(
                Alignment.CenterEnd,
                Alignment.CenterEnd,
                offset,
            )

        public val ElementCenterStart: Element = ElementCenterStart()

        /**
         * The tooltip's start center lines up with the element's start center; start follows
         * layout direction.
         */
        public fun ElementCenterStart(offset: DpOffset = DpOffset.Zero): Element =
            Element(
                Alignment.CenterStart,
                Alignment.CenterStart,
                offset,
            )
    }
}
