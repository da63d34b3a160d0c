package compose.utils

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

/**
 * ## CompositionLocal holding the [TooltipHost].
 */
internal val LocalTooltipHost: ProvidableCompositionLocal<TooltipHostImpl> =
    staticCompositionLocalOf(DetachedTooltipHostFactory)

/**
 * ## Add a [TooltipHost] to the [Composable].
 *
 * This [TooltipHost] will be the most inner [TooltipHost] in the [LocalTooltipHost].
 *
 * You need to add this [TooltipHost] somewhere to your composable root
 * to show the tooltips added to it or it's children.
 *
 * You can also add multiple [TooltipHost] to your composable tree.
 *
 * @param[properties] Customization of the [TooltipHost].
 * @param[content] All content inside there can use tooltips.
 */
@Composable
public fun TooltipHost(
    properties: TooltipHostProperties = TooltipHostProperties(),
    content: @Composable () -> Unit
) {
    val tooltipHostState = remember { mutableStateOf<TooltipState>(TooltipState.Hidden) }
    val tooltipState = tooltipHostState.value
    // This stores the host's position in the root, filled in by onPlaced. The pointer position is
    // in root coordinates, so it is shifted by this value to become host-relative.
    val hostPositionInRoot = remember { mutableStateOf(Offset.Zero) }

    val coroutineScope = rememberCoroutineScope()
    // The host object is created once. Later changes to properties or the coroutine scope are not
    // passed into it.
    val tooltipHost = remember {
        TooltipHostImpl(
            tooltipState = tooltipHostState,
            properties = properties,
            coroutineScope = coroutineScope
        )
    }

    CompositionLocalProvider(LocalTooltipHost provides tooltipHost) {
        Box(
            modifier = Modifier.onPlaced(remember { TooltipHostPositionListener(hostPositionInRoot) }),
            contentAlignment = Alignment.TopStart
        ) {
            // Host content
            content()

            // Popup or hidden
            val transitionState =
                remember { MutableTransitionState(tooltipState is TooltipState.Visible) }
            val lingeringTooltipState =
                remember { mutableStateOf<TooltipState>(tooltipState) }

            if (tooltipState is TooltipState.Visible) {
                // The last visible state is kept so the Popup stays composed with its old content
                // while the exit transition runs after the host state turns Hidden.
                lingeringTooltipState.value = tooltipState
                transitionState.targetState = true
            } else {
                transitionState.targetState = false
            }
            // Once the hide animation has fully finished, the kept state is dropped, which removes
            // the Popup from composition. Clearing it earlier would cut off the exit animation.
            if (transitionState.isIdle && !transitionState.currentState) {
                lingeringTooltipState.value = TooltipState.Hidden
            }

            (lingeringTooltipState.value as? TooltipState.Visible)?.let { visibleState ->
                val tooltipPlacement = visibleState.node.tooltipPlacement
                // An anchor with no bounds yet falls back to an empty rect at the origin.
                val anchorBounds = visibleState.node.boundsInRoot ?: Rect.Zero

                // Pointer position relative to the host
                val tooltipPositionProvider =
                    tooltipPlacement.positionProvider(
                        anchorBounds,
                        visibleState.pointerPosition - hostPositionInRoot.value
                    )

                // Dismissing the popup writes to the host state, which hides the tooltip through
                // the same path as a pointer leaving.
                val onDismissRequest = remember { TooltipHostDismissAction(tooltipHostState) }

                Popup(
                    popupPositionProvider = tooltipPositionProvider,
                    onDismissRequest = onDismissRequest,
                    // Called through its own type: the JVM class lacks the generic Function2 bridge.
                    content = {
                        TooltipHostPopupContent(
                            visibleState,
                            tooltipHost,
                            properties,
                            transitionState
                        )()
                    }
                )
            }
        }
    }
}

/**
 * ## Bind a [TooltipHost] to the [Composable]
 *
 * If there is an inner [TooltipHost], the bind connects to it,
 * else to the outer one.
 *
 * @param[delayMillis] Till the [content] will be shown.
 * @param[placement] Where the tooltip is placed.
 * @param[modifier] Modifier to apply to [content].
 * @param[content] Tooltip content.
 */
public fun Modifier.tooltip(
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)?,
): Modifier {
    return then(
        if (content != null) {
            TooltipGuestElement(
                content,
                delayMillis,
                placement,
                modifier
            )
        } else {
            // A null content adds no tooltip element, so the modifier chain stays unchanged.
            Modifier
        }
    )
}

/**
 * ## Bind a [TooltipHost] to the [Composable]
 *
 * If there is an inner [TooltipHost], the bind connects to it,
 * else to the outer one.
 *
 * @param[delayMillis] Till the [text] will be shown.
 * @param[placement] Where the tooltip is placed.
 * @param[text] Text label to show if set.
 */
public fun Modifier.tooltip(
    text: String?,
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement
): Modifier {
    return this.tooltip(
        delayMillis = delayMillis,
        placement = placement,
        content = if (text != null) {
            { Text(text = text) }
        } else null
    )
}


@Composable
internal fun rememberPopupPositionProviderAtRect(
    rectPx: IntRect,
    anchor: Alignment = Alignment.BottomCenter,
    alignment: Alignment = Alignment.BottomCenter,
    offset: DpOffset = DpOffset.Zero
): PopupPositionProvider {
    val density = LocalDensity.current
    // The offset is converted to whole pixels once per composition, because calculatePosition
    // works in IntOffset.
    val dpOffset = with(density) { IntOffset(x = offset.x.roundToPx(), y = offset.y.roundToPx()) }

    // The provider is rebuilt only when the rect, alignments or pixel offset change. The offset is
    // keyed in pixels, so a density change also rebuilds it.
    return remember(rectPx, anchor, alignment, dpOffset) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Aligning a zero size inside the rect gives the anchor point's offset from the
                // rect's top-left, honouring the layout direction for Start and End alignments.
                val anchorPoint = anchor.align(IntSize.Zero, rectPx.size, layoutDirection)
                // The tooltip area is twice the popup size, centered on the anchor point. Aligning
                // the popup inside it puts the popup's matching corner on that point. With a
                // 100x40 popup and BottomCenter, the area spans 200x80 from anchor minus (100,
                // 40), and the popup lands at x = anchor - 50, y = anchor, so it sits centered
                // below the point.
                val tooltipArea = IntRect(
                    rectPx.topLeft + IntOffset(anchorPoint.x, anchorPoint.y) - IntOffset(
                        popupContentSize.width,
                        popupContentSize.height
                    ),
                    IntSize(popupContentSize.width * 2, popupContentSize.height * 2)
                )
                return tooltipArea.topLeft +
                        alignment.align(popupContentSize, tooltipArea.size, layoutDirection) + dpOffset
            }
        }
    }
}
