package ixlavik.ui.widgets

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import compose.input.ClickCount
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.input.onOpenContextMenu
import compose.utils.close
import compose.utils.requestFocusWhenSelected
import compose.widgets.GridScope
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.LocalSlotRowIndex
import ixlavik.ui.fiteditor.MenuItem
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.fiteditor.toModifier
import ixlavik.ui.thenIf

/**
 * A slot row of the fit editor, in the grid row given by the fit editor's `inRow`. Shows [content], or [editor]
 * while editing; editing starts with a double-click or Enter, and ends when the editor calls its argument. A
 * right-click opens the menu of [contextActions], followed by [contextActionMenuAddition]. While not editing, the
 * row's [keyShortcuts] and the actions' shortcuts work when the row has the focus, which it takes when selected.
 * Content that [isFittingAllowed] says can't be fitted is shown in the error colour.
 */
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    contextActions: List<SlotContextAction> = emptyList(),
    contextActionMenuAddition: (@Composable ColumnScope.(closeMenu: () -> Unit) -> Unit)? = null,
    isFittingAllowed: Boolean = true,
    editor: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // Each row keeps its own editing state.
    var editing by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val menuState = remember { DropdownMenuState() }
    // Remembered once; it reads the current state when called. A second call after editing has
    // ended does nothing. Moving the focus back to the row makes its shortcuts work again.
    val onEditingCompleted = remember {
        {
            if (editing) {
                editing = false
                focusRequester.requestFocus()
            }
        }
    }
    val contextActionShortcuts = contextActions.toModifier()
    // The row index comes from the fit editor through LocalSlotRowIndex.
    row(
        rowIndex = LocalSlotRowIndex.current,
        modifier = defaultRowModifier
            .fillMaxWidth()
            .height(IxlavikTheme.sizes.fitEditorSlotRowHeight)
            .requestFocusWhenSelected(focusRequester)
            .focusRequester(focusRequester)
            .focusable()
            .onOpenContextMenu { menuState.status = DropdownMenuState.Status.Open(it) }
            .thenIf(!editing) {
                onMousePress(ClickCount.DOUBLE) { editing = true }
                    .onKeyShortcut(KeyShortcut.anyEnter()) { editing = true }
                    .then(keyShortcuts)
                    .then(contextActionShortcuts)
            }
            .then(modifier)
    ) {
        // The error colour applies only to the content, never to the editor.
        if (editing)
            editor(onEditingCompleted)
        else CompositionLocalProvider(
            LocalContentColor provides if (isFittingAllowed) LocalContentColor.current else MaterialTheme.colors.error
        ) {
            content()
        }

        ContextMenu(menuState) {
            val closeMenu = { menuState.close() }
            // When any action has a shortcut, every item reserves the shortcut column, so the
            // texts line up.
            val hasKeyShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }
            for (contextAction in contextActions) {
                // The separator is matched by identity with the shared instance.
                if (contextAction === SlotContextAction.separator)
                    MenuSeparator()
                else
                    MenuItem(contextAction, hasKeyShortcuts, closeMenu)
            }
            // Shown after the actions, with the same close function.
            contextActionMenuAddition?.invoke(this, closeMenu)
        }
    }
}
