package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.close
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme

/** The size of the box a menu item's icon is drawn in. */
private val MenuIconSize = 20.dp

/**
 * A menu item icon that draws nothing; the item still reserves the icon's space, so texts align.
 */
val emptyIcon: @Composable () -> Unit = {}

/**
 * A menu item: [icon] (no space reserved when null), [text] and the description of [keyShortcut]
 * (display only). A click closes the menu with [onCloseMenu] and then runs [action].
 */
@Composable
fun MenuItem(
    text: String,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    reserveSpaceForKeyShortcut: Boolean = false,
    keyShortcutDescriptionWidth: Dp = Dp.Unspecified,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    // The menu is closed before the action runs.
    DropdownMenuItem(
        onClick = {
            onCloseMenu()
            action()
        },
        enabled = enabled,
    ) {
        // A null icon reserves nothing, while [emptyIcon] still reserves the icon box and the
        // spacing after it.
        if (icon != null) {
            Box(Modifier.size(MenuIconSize), contentAlignment = Alignment.Center) { icon() }
            Spacer(Modifier.width(IxlavikTheme.spacing.small))
        }
        // Taking the spare width pushes the shortcut text to the end of the item.
        Text(text, Modifier.weight(1f))
        // With [reserveSpaceForKeyShortcut], an item without a shortcut keeps an empty column, so
        // its text width matches items that have one. Without [keyShortcutDescriptionWidth], the
        // column is only as wide as its text.
        if ((keyShortcut != null) || reserveSpaceForKeyShortcut) {
            Text(
                text = keyShortcut?.toString() ?: "",
                modifier = Modifier.padding(start = IxlavikTheme.spacing.medium).width(keyShortcutDescriptionWidth),
                textAlign = TextAlign.End,
                color = LocalContentColor.current.copy(alpha = ContentAlpha.medium),
            )
        }
    }
}

@Composable
fun MenuSeparator() {
    Divider(Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall))
}

/**
 * A title in a menu, aligned with the texts of the items.
 */
@Composable
fun MenuItemHeading(text: String, extraTopPadding: Boolean) {
    Text(
        text = text,
        style = IxlavikTheme.textStyles.caption,
        color = LocalContentColor.current.copy(alpha = ContentAlpha.medium),
        modifier = Modifier.padding(
            start = 16.dp + MenuIconSize + IxlavikTheme.spacing.small,
            top = if (extraTopPadding) IxlavikTheme.spacing.small else IxlavikTheme.spacing.xxxsmall,
            bottom = IxlavikTheme.spacing.xxxsmall,
        )
    )
}

/**
 * A checkbox shown as a menu item's icon; not interactive itself.
 */
@Composable
fun MenuCheckbox(isChecked: Boolean) {
    // The null change handler leaves clicks to the menu item that holds the checkbox.
    IxlavikTheme.Checkbox(isChecked, null, Modifier.scale(0.8f))
}

/**
 * A menu shown where [state] was opened, e.g. by a right-click.
 */
@Composable
fun ContextMenu(state: DropdownMenuState, content: @Composable ColumnScope.() -> Unit) {
    // A dismissal, such as a click outside, closes the menu through [state].
    DropdownMenu(state, onDismissRequest = { state.close() }) { content() }
}

/**
 * A button showing a menu below it; the button's onClick, or a click anywhere on it, opens or
 * closes the menu.
 */
@Composable
fun MenuButton(
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    buttonContents: @Composable (onClick: () -> Unit) -> Unit,
    menuContent: @Composable ColumnScope.(onCloseMenu: () -> Unit) -> Unit,
) {
    // Each button keeps its own open state.
    var expanded by remember { mutableStateOf(false) }
    val toggle = { expanded = !expanded }
    val close = { expanded = false }
    // A click on the box toggles the menu, just like calling the onClick given to
    // [buttonContents].
    Box(modifier.clickable(onClick = toggle)) {
        buttonContents(toggle)
        // Placed inside the box, so the menu is anchored below the button and moved by [offset].
        DropdownMenu(expanded = expanded, onDismissRequest = close, offset = offset) {
            // Items get the close function so that choosing one closes the menu.
            menuContent(close)
        }
    }
}
