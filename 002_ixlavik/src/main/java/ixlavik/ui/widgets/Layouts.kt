/*
 * Layout composables shared by the windows. Panes draws a scrollable list of clickable items
 * beside the content for selectedKey. A click only reports through onSelect, so the caller must
 * keep the selection and pass it back. ThreePanelScaffold places optional side panels around a
 * middle panel, above an optional status bar, and overlays snackbars at the bottom centre.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import ixlavik.ui.IxlavikTheme

/**
 * A list of [panes] on the left, and the content of the selected one filling the rest.
 */
@Composable
fun <T> Panes(
    panes: List<T>,
    listModifier: Modifier = Modifier,
    listItem: @Composable (T) -> Unit,
    selectedKey: T,
    onSelect: (T) -> Unit,
    paneContent: @Composable (T) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        // The pane list scrolls by itself, separately from the content pane.
        Column(listModifier.fillMaxHeight().verticalScroll(rememberScrollState())) {
            for (pane in panes) {
                // A row is highlighted wherever its pane equals selectedKey, so equal pane values
                // would all be highlighted together.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(if (pane == selectedKey) IxlavikTheme.colors.selectedItemBackground else Color.Transparent)
                        .clickable { onSelect(pane) }
                        .padding(IxlavikTheme.spacing.edgeMargins)
                ) {
                    listItem(pane)
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight().padding(IxlavikTheme.spacing.edgeMargins)) {
            // Content is drawn for selectedKey even when that key isn't in panes.
            paneContent(selectedKey)
        }
    }
}

/**
 * Side panels around a middle one, above a status bar, with snackbars shown over them.
 * The panels set their own widths.
 */
@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    leftPanel: (@Composable () -> Unit)? = null,
    middlePanel: @Composable BoxScope.() -> Unit,
    rightPanel: (@Composable () -> Unit)? = null,
    statusBar: (@Composable () -> Unit)? = null,
    snackbarHostState: SnackbarHostState,
) {
    val sideBackground = IxlavikTheme.colors.threePanelScaffold().sideBackground
    Box(modifier) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the panel row all the height the status bar leaves.
            Row(Modifier.weight(1f)) {
                if (leftPanel != null)
                    Box(Modifier.fillMaxHeight().background(sideBackground)) { leftPanel() }
                // Only the middle panel has a weight, so it takes whatever width is left after
                // each side panel takes its content's width.
                Box(Modifier.weight(1f).fillMaxHeight(), content = middlePanel)
                if (rightPanel != null)
                    Box(Modifier.fillMaxHeight().background(sideBackground)) { rightPanel() }
            }
            statusBar?.invoke()
        }
        // Drawn after the Column in the same Box, so snackbars appear over the panels and the
        // status bar.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * A text that looks and acts like a link.
 */
@Composable
fun ClickableText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The hand pointer shows over the same bounds that the click modifier covers.
    Text(
        text = text,
        color = MaterialTheme.colors.primary,
        modifier = modifier.clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand),
    )
}
