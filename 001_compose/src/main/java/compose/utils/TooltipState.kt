/*
 * Holds the shared pieces of the tooltip system. The host state is either Hidden or Visible, with
 * the guest node and the pointer in root coordinates. Host properties hold the hide delay, the
 * show and hide transitions and a decorator. A modifier element creates and updates guest nodes.
 * Outside any host, a single detached host serves instead. Small callback classes record the
 * host's root position and reset the state to Hidden.
 */
package compose.utils

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Exactly two states, so a `when` over them needs no else branch.
 */
internal sealed interface TooltipState {
    data object Hidden : TooltipState

    /**
     * [pointerPosition] is in root coordinates.
     */
    data class Visible(val node: TooltipGuestNode, val pointerPosition: Offset) : TooltipState
}

/**
 * The show delay is each guest's own (`Modifier.tooltip(delayMillis)`); [hideDelayMillis] is the host's.
 */
class TooltipHostProperties(
    val hideDelayMillis: Long = 200,
    val showTransition: EnterTransition = fadeIn(),
    val hideTransition: ExitTransition = fadeOut(),
    tooltipDecorator: @Composable (content: @Composable () -> Unit) -> Unit = { it() },
) {
    // Decoration calls the given decorator around the tooltip content; the default decorator just
    // calls the content.
    val decorator = TooltipDecorator(tooltipDecorator)

    class TooltipDecorator(private val tooltipDecorator: @Composable (content: @Composable () -> Unit) -> Unit) {
        @Composable
        fun Decoration(content: @Composable () -> Unit) = tooltipDecorator(content)
    }
}

object TooltipDefaults {
    /**
     * Placement used when a guest gives none: at the pointer.
     */
    val placement: EasyTooltipPlacement = EasyTooltipPlacement.Cursor()
}

internal data class TooltipGuestElement(
    val content: @Composable () -> Unit,
    val delayMillis: Int,
    val placement: EasyTooltipPlacement,
    val modifier: Modifier
) : ModifierNodeElement<TooltipGuestNode>() {
    /**
     * A new node is created only when none exists at this position; otherwise update below reuses
     * it.
     */
    override fun create() = TooltipGuestNode(content, delayMillis, placement, modifier)

    /**
     * Runs when the new element is not equal to the previous one; as a data class it compares all
     * four fields, and lambdas compare by identity, so a new content lambda triggers an update.
     */
    override fun update(node: TooltipGuestNode) = node.update(content, delayMillis, placement, modifier)
}

/**
 * The host seen outside any [TooltipHost]: a detached one, whose tooltips are never shown.
 */
internal object DetachedTooltipHostFactory : () -> TooltipHostImpl {
    /**
     * Created on first use and then shared by every caller; its state starts Hidden.
     */
    private val detachedHost by lazy {
        TooltipHostImpl(
            mutableStateOf(TooltipState.Hidden),
            TooltipHostProperties(),
            CoroutineScope(Dispatchers.Main + SupervisorJob())
        )
    }

    override fun invoke(): TooltipHostImpl = detachedHost
}

internal class TooltipHostPositionListener(
    private val hostPositionInRoot: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Stored in root coordinates, the same space as Visible.pointerPosition.
        hostPositionInRoot.value = coordinates.positionInRoot()
    }
}

internal class TooltipHostDismissAction(
    private val tooltipHostState: MutableState<TooltipState>
) : () -> Unit {
    override fun invoke() {
        // Dismissing always sets Hidden, whichever guest was showing.
        tooltipHostState.value = TooltipState.Hidden
    }
}
