/*
 * Supplies suggestion-menu rows as plain Material DropdownMenuItem composables, passing the click
 * handler, modifier and row content through unchanged.
 */
package compose.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A stateless singleton, so one shared instance can be handed to any suggestion menu.
 */
internal object AutoSuggestTextFieldDropdownMenuItemProvider : AutoSuggestMenuItemProvider {
    /**
     * Provides the drop down menu item.
     */
    @Composable
    override fun provideDropdownMenuItem(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit) {
        DropdownMenuItem(
            onClick = onClick, modifier = modifier,
            content = content
        )
    }

}
