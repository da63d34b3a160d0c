/*
 * Draws a hover highlight over an element's content. The node starts collecting the interaction
 * source's hover events when it is attached. highlightInteractions turns those events into the
 * instance's isHighlighted flag. The instance fills the shape's outline with the color at the
 * given alpha while that flag is set. The flag is snapshot state read during drawing, so a change
 * to it redraws the node.
 */
@file:Suppress("DEPRECATION_ERROR", "OVERRIDE_DEPRECATION")

package compose.utils

import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DrawModifierNode
import kotlinx.coroutines.launch

internal class HighlightIndicationInstance(
    private val color: Color,
    private val alpha: Float,
    private val shape: Shape
) : IndicationInstance {
    /**
     * Snapshot state, written only by highlightInteractions.
     */
    var isHighlighted by mutableStateOf(false)

    override fun ContentDrawScope.drawIndication() {
        // Content is drawn first so the outline is painted on top of it.
        drawContent()
        if (isHighlighted) {
            drawOutline(shape.createOutline(size, layoutDirection, this), color, alpha)
        }
    }
}

/**
 * Highlights [instance] while any hover that entered has not exited.
 */
internal suspend fun highlightInteractions(interactionSource: InteractionSource, instance: HighlightIndicationInstance) {
    // Each Exit removes its own Enter, so after two enters and one exit the highlight stays on.
    val hovers = mutableListOf<HoverInteraction.Enter>()
    interactionSource.interactions.collect { interaction ->
        when (interaction) {
            is HoverInteraction.Enter -> hovers.add(interaction)
            is HoverInteraction.Exit -> hovers.remove(interaction.enter)
        }
        instance.isHighlighted = hovers.isNotEmpty()
    }
}

internal class HighlightIndicationNode(
    private val interactionSource: InteractionSource,
    private val instance: HighlightIndicationInstance
) : Modifier.Node(), DrawModifierNode {
    override fun onAttach() {
        // The node's coroutine scope is cancelled when the node detaches, which ends the
        // collection.
        coroutineScope.launch { highlightInteractions(interactionSource, instance) }
    }

    /**
     * The instance's drawing runs as this node's draw.
     */
    override fun ContentDrawScope.draw() = with(instance) { drawIndication() }
}
