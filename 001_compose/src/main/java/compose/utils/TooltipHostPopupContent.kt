/*
 * Renders one visible tooltip as popup content: it chains the node's modifier with the host's
 * tooltip modifier, animates with the properties' show and hide transitions, and draws the node's
 * content inside the configured decorator.
 */
package compose.utils

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable

internal class TooltipHostPopupContent(
    private val visible: TooltipState.Visible,
    private val tooltipHost: TooltipHostImpl,
    private val properties: TooltipHostProperties,
    private val popupVisibleState: MutableTransitionState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val tooltipModifier = tooltipHost.tooltipModifier
        val modifier = visible.node.modifier.then(tooltipModifier)
        // Visibility follows the passed-in popupVisibleState, so whoever holds that state starts
        // the enter or exit animation by changing its target.
        AnimatedVisibility(
            visibleState = popupVisibleState,
            modifier = modifier,
            enter = properties.showTransition,
            exit = properties.hideTransition,
        ) {
            properties.decorator.Decoration(visible.node.content)
        }
    }
}
