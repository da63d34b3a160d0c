/*
 * Shows selection both visually and as data: SelectableBox swaps the background and content color,
 * and markSelected publishes a flag through ModifierLocalSelected, which reads false where no
 * provider sits earlier in the modifier chain.
 */
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider

/**
 * Whether the element is selected, provided by [markSelected].
 */
val ModifierLocalSelected: ProvidableModifierLocal<Boolean> = modifierLocalOf { false }

/**
 * Provides [ModifierLocalSelected] to the modifiers that follow.
 */
fun Modifier.markSelected(
    isSelected: () -> Boolean
): Modifier = modifierLocalProvider(ModifierLocalSelected, isSelected)


@Composable
public fun SelectableBox(
    isSelected:Boolean,
    selectedBackgroundColor: Color,
    selectedContentColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val surfaceColor = if (isSelected) selectedBackgroundColor else Color.Unspecified
    // Unselected content inherits the enclosing LocalContentColor instead of a fixed color.
    val contentColor = if (isSelected) selectedContentColor else LocalContentColor.current
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // The caller's modifier follows markSelected so it can read ModifierLocalSelected, and it
        // follows the background so the background also covers any padding it adds;
        // remember(isSelected) keeps the same lambda until the flag changes.
        Box(
            Modifier
                .background(surfaceColor)
                .markSelected(remember(isSelected) { { isSelected } })
                .then(modifier),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}
