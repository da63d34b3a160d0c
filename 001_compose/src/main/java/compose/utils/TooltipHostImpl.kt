package compose.utils

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements all the business logic for a [TooltipHost].
 * Tracks current pointer position and hovered node by listening to pointer events from the hover
 * guest modifier and keeps the state in [tooltipState] in sync.
 *
 * This implementation also listens to pointer events in the `Initial` pass to hide the tooltip
 * immediately on any pointer down.
 */
internal class TooltipHostImpl(
    private val tooltipState: MutableState<TooltipState>,
    private val properties: TooltipHostProperties,
    private val coroutineScope: CoroutineScope
) {

    private var hoveredNode: TooltipGuestNode? = null
    private var pointerPosition = Offset.Unspecified
    private var delayJob: Job? = null
    private var tooltipLayoutCoords: LayoutCoordinates? = null

    fun show(node: TooltipGuestNode) {
        tooltipState.value = TooltipState.Visible(node, pointerPosition)
    }

    private fun startShowing(node: TooltipGuestNode) {
        // Any pending show or hide is cancelled first, so at most one delayed state change is ever
        // outstanding.
        delayJob?.cancel()
        // When a tooltip is already visible, moving to another guest skips the show delay so the
        // tooltip follows the pointer without flicker.
        if (tooltipState.value is TooltipState.Visible) {
            // Already showing a tooltip, switch immediately.
            show(node)
        } else {
            delayJob = coroutineScope.launch {
                delay(node.delayMillis.toLong())
                show(node)
            }
        }
    }

    private fun hide(immediately: Boolean) {
        // Cancelling here stops a pending delayed show from reappearing after an immediate hide.
        delayJob?.cancel()
        if (immediately) {
            tooltipState.value = TooltipState.Hidden
        } else {
            delayJob = coroutineScope.launch {
                delay(properties.hideDelayMillis)
                tooltipState.value = TooltipState.Hidden
            }
        }
    }

    private fun isInTooltip(position: Offset): Boolean {
        val tooltipCoords = tooltipLayoutCoords
        // Detached or never-positioned tooltip coordinates give no usable bounds, so the pointer
        // counts as outside.
        if (tooltipCoords != null && tooltipCoords.isAttached) {
            return tooltipCoords.boundsInRoot().contains(position)
        }
        return false
    }

    fun onGuestPointerEvent(
        node: TooltipGuestNode,
        pointerEvent: PointerEvent,
        pass: PointerEventPass
    ) {
        when (pass) {
            PointerEventPass.Initial -> {
                // Dismiss immediately on any pointer down.
                val isPressed = pointerEvent.changes.any { it.changedToDown() }
                if (isPressed) {
                    hide(immediately = true)
                }
            }
            PointerEventPass.Main -> {
                // Without known guest bounds no root position can be derived, so the Main pass
                // event is ignored entirely.
                val nodePositionInRoot = node.boundsInRoot?.topLeft ?: return
                // Guest events report positions local to the guest node, so its root offset is
                // added to get a root-space position comparable with the tooltip bounds.
                pointerPosition = pointerEvent.changes.first().position + nodePositionInRoot
                when (pointerEvent.type) {
                    // Release counts as a hover start so a tooltip can appear after a press ends
                    // over the guest; Enter while a button is held never starts one.
                    PointerEventType.Enter, PointerEventType.Release -> {
                        // Show the tooltip on hover only.
                        if (!pointerEvent.buttons.areAnyPressed) {
                            startShowing(node)
                            hoveredNode = node
                        }
                    }
                    PointerEventType.Exit -> {
                        // Keep the tooltip if the pointer moved into the tooltip itself.
                        if (node == hoveredNode && !isInTooltip(pointerPosition)) {
                            hide(immediately = false)
                            hoveredNode = null
                        }
                    }
                }
            }
            else -> {}
        }
    }

    val tooltipModifier = Modifier
        .onGloballyPositioned { tooltipLayoutCoords = it }
        .onPointerEvent(PointerEventType.Exit) {
            // This position is local to the tooltip layout and is converted to root space in
            // onExitFromTooltip.
            onExitFromTooltip(it.changes.first().position)
        }

    private fun onExitFromTooltip(position: Offset) {
        val tooltipCoords = tooltipLayoutCoords
        if (tooltipCoords != null && tooltipCoords.isAttached) {
            // Convert pointer position to root and check if pointer enters back into guest content.
            if (hoveredNode?.boundsInRoot?.contains(
                        position + tooltipCoords.positionInRoot()
                    ) != true
            ) {
                hide(immediately = false)
                hoveredNode = null
            }
        }
    }

    /**
     * A guest removed while hovered would never deliver Exit, so the tooltip is hidden without
     * delay here.
     */
    fun onGuestDetached(node: TooltipGuestNode) {
        if (node == hoveredNode) {
            hide(immediately = true)
            hoveredNode = null
        }
    }
}
