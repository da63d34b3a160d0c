/*
 * Provides a highlight indication through both the node-based and the instance-based indication
 * APIs. Both paths build a HighlightIndicationInstance from the same color, alpha and shape.
 * create wraps it in HighlightIndicationNode. rememberUpdatedInstance remembers it and launches an
 * effect that feeds it interactions through highlightInteractions.
 */
@file:Suppress("DEPRECATION_ERROR", "OVERRIDE_DEPRECATION")

package compose.utils

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode

/**
 * As a data class it compares by shape, color and alpha, so remember keyed on this keeps the same
 * instance until one of them changes.
 */
internal data class HighlightIndication(
    private val shape: Shape,
    private val color: Color,
    private val alpha: Float
) : Indication, IndicationNodeFactory {

    /**
     * Compose 1.7 desktop draws only node indications: it wraps any other one in a filter that never reaches its
     * [rememberUpdatedInstance].
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        HighlightIndicationNode(interactionSource, HighlightIndicationInstance(color, alpha, shape))

    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance = remember(interactionSource, this) {
        HighlightIndicationInstance(color, alpha, shape)
    }.also { indication ->
        LaunchedEffect(indication, interactionSource) {
            // The effect restarts when the instance or the source changes, and it is cancelled
            // when it leaves composition.
            highlightInteractions(interactionSource, indication)
        }
    }
}
