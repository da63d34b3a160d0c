/*
 * Lets menu-building code add items without passing the close callback each time: every item from
 * menuItem gets this scope's onCloseMenu, and separator adds a divider between items.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import compose.input.KeyShortcut
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.emptyIcon

/**
 * Scope for building the items of an actions menu; selecting an item also closes the menu.
 */
class ActionsMenuScope(
    val onCloseMenu: () -> Unit,
) {

    @Composable
    fun menuItem(
        text: String,
        enabled: Boolean = true,
        icon: (@Composable () -> Unit)? = emptyIcon,
        keyShortcut: KeyShortcut? = null,
        reserveSpaceForKeyShortcut: Boolean = false,
        action: () -> Unit,
    ) {
        // The shortcut-description width comes from the theme rather than a parameter, so all
        // items built through this scope share the medium width.
        MenuItem(
            text = text,
            enabled = enabled,
            icon = icon,
            keyShortcut = keyShortcut,
            reserveSpaceForKeyShortcut = reserveSpaceForKeyShortcut,
            keyShortcutDescriptionWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
            onCloseMenu = onCloseMenu,
            action = action,
        )
    }

    @Composable
    fun separator() {
        MenuSeparator()
    }

}
