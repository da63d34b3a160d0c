/*
 * Lets a modifier node act as a tooltip guest: it records its bounds in root coordinates when
 * positioned, forwards every pointer event to the TooltipHostImpl taken from LocalTooltipHost, and
 * tells the host when it detaches. update swaps in new content, delay, placement and modifier on
 * the same node instead of creating a new one.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.IntSize

internal class TooltipGuestNode(
    var content: @Composable () -> Unit,
    var delayMillis: Int,
    var tooltipPlacement: EasyTooltipPlacement,
    var modifier: Modifier
) : Modifier.Node(), CompositionLocalConsumerModifierNode, GlobalPositionAwareModifierNode, PointerInputModifierNode {
    /**
     * Read on each access.
     */
    private val tooltipHost: TooltipHostImpl get() = currentValueOf(LocalTooltipHost)
    /**
     * Null until the first global positioning callback, and set back to null on detach.
     */
    var boundsInRoot: Rect? = null

    override fun onAttach() {}

    override fun onDetach() {
        tooltipHost.onGuestDetached(this)
        // Clearing the bounds leaves the node looking unpositioned until onGloballyPositioned runs
        // again after a later attach.
        boundsInRoot = null
    }

    fun update(
        content: @Composable () -> Unit,
        delayMillis: Int,
        tooltipPlacement: EasyTooltipPlacement,
        modifier: Modifier
    ) {
        this.content = content
        this.delayMillis = delayMillis
        this.tooltipPlacement = tooltipPlacement
        this.modifier = modifier
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        boundsInRoot = coordinates.boundsInRoot()
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        // Every pass of every event goes to the host together with this node; the bounds size
        // argument is not passed on.
        tooltipHost.onGuestPointerEvent(this, pointerEvent, pass)
    }

    override fun onCancelPointerInput() {}
}
