/*
 * Renders the saved-fits side panel: a search field, the list of fits that match it, and a row
 * with New Fit and Import buttons. FitListPanel holds the search text and derives the filtered
 * handle list from it. From that list it builds a FitListState, whose selection model is shared by
 * the column's keyboard shortcuts, the list's context menu and the rename flow. Each row shows
 * either a name editor or a plain item, depending on the state's fitHandleBeingRenamed. That value
 * is set by F2, the Rename menu item or duplication, and cleared when editing finishes. Renaming,
 * deleting, creating and importing are handed to the caller's callbacks, while opening, copying
 * and ship info go through the fit opener, fit copier and window manager.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.ClickCount
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.input.onOpenContextMenu
import compose.utils.EasyTooltipPlacement
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.utils.itemIndexAt
import compose.widgets.LazyColumnExt
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.itemsInPage
import compose.widgets.moveSelectionWithKeys
import eve.data.ShipType
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme.colors
import ixlavik.ui.IxlavikTheme.sizes
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.emptyIcon
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.ScrollShadow
import ixlavik.ui.widgets.SearchField
import ixlavik.utils.DpOffsetX
import ixlavik.utils.DpOffsetY
import ixlavik.utils.ItemNameEditor
import ixlavik.utils.copyName
import ixlavik.utils.indexOfOrNull
import ixlavik.utils.nonFocusable

@Composable
fun FitListPanel(
    onRenameFit: (FitHandle, newName: String) -> Unit,
    onCreateNewFit: () -> Unit,
    onImportFitFromClipboard: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    displayedFitHandle: FitHandle?,
) {
    // The search text starts empty, and empty text means no filtering at all, so every fit is
    // listed.
    var searchText by remember { mutableStateOf("") }
    val fitManagement = IxlavikContext.fits
    val filteredFitHandlesOrNull by remember {
        derivedStateOf {
            // Read the key so that the list is recomputed when the fits change
            fitManagement.handlesKey
            if (searchText.isEmpty()) fitManagement.handles
            else runBlocking { fitManagement.filteredFitHandlesOrNull(searchText) }
        }
    }
    // Kept separately so the empty-list message can tell "no fits at all" from "no fits match the
    // query".
    val isQueryEmpty = searchText.isEmpty()
    val filteredFitHandles = filteredFitHandlesOrNull.orEmpty()
    val fitLazyListState = rememberLazyListState()
    // remember compares its keys by equality, so a new state is built only when the filtered
    // list's contents, the lazy list state or the query's emptiness change. Each rebuild selects
    // row 0, or clears the selection when nothing matches. So after typing, the top match is
    // selected and plain Enter opens it.
    val fitListState = remember(filteredFitHandles, fitLazyListState, isQueryEmpty) {
        FitListState(filteredFitHandles, fitLazyListState, isQueryEmpty)
            .also { state ->
                if (filteredFitHandles.isEmpty()) {
                    state.selectionModel.clearSelection()
                } else {
                    state.selectionModel.selectIndex(0)
                }
            }
    }
    val fitSelectionModel = fitListState.selectionModel

    // Keyed on the selection model, so it also runs after every state rebuild and overrides the
    // row-0 default. It moves the selection to the displayed fit's row, but only when no query is
    // active, which keeps the top-match selection during a search. If the displayed fit is absent
    // from the list, the selection is left as it is.
    LaunchedEffect(fitSelectionModel, displayedFitHandle, isQueryEmpty) {
        val currentlyDisplayedFit = displayedFitHandle
        if (currentlyDisplayedFit != null && isQueryEmpty) {
            val index = filteredFitHandles.indexOfOrNull(currentlyDisplayedFit) ?: return@LaunchedEffect
            fitSelectionModel.selectIndex(index)
        }
    }
    // Clamps a selection that falls past the end when the list size changes. Example: with 5 fits
    // and row 4 selected, a delete leaves 4 fits (lastIndex 3), so the selection moves to row 3.
    LaunchedEffect(key1 = fitListState.fitHandles.size) {
        fitSelectionModel.selectedIndex?.let { index ->
            if (index > fitListState.fitHandles.lastIndex) {
                fitSelectionModel.selectIndex(fitListState.fitHandles.lastIndex)
            }
        }
    }

    val fitOpener = LocalFitOpener.current
    val fitCopier = rememberFitCopier()
    val scope = rememberCoroutineScope()
    // Lets the coroutine in duplicateFit read the newest FitListState after the search is cleared
    // and recomposition rebuilds it, instead of the state captured when the coroutine started.
    val currentFitListState = rememberUpdatedState(fitListState)

    // Picks a name unlike every existing fit name, duplicates the fit with a suspending call, then
    // opens it. It clears the search before starting the rename, so the new fit can appear in the
    // now unfiltered list.
    fun duplicateFit(fitHandle: FitHandle) {
        scope.launch {
            val fitsContext = IxlavikContext.fits
            val newName = fitHandle.name.copyName(fitsContext.handles.asSequence().map { it.name })
            val newFitHandle = fitsContext.duplicate(fitHandle, newName)
            fitOpener.openFitPreferCurrentWindow(newFitHandle)
            searchText = ""
            // The rename target is set after the cleared search has produced a new list state, not
            // on the state being replaced.
            renameDuplicatedFit(newFitHandle, currentFitListState)
        }
    }

    val lazyListState = fitListState.lazyListState
    Column(Modifier
        .width(sizes.savedFitsPanelWidth)
        .fillMaxHeight()
        .moveSelectionWithKeys(fitSelectionModel, lazyListState::itemsInPage, true)
        .onKeyShortcut(Key.F2, onlyWhenFocused = true) {
            // Works only while the panel has focus. With no selection this sets null, so every row
            // stays in display mode.
            fitListState.fitHandleBeingRenamed = fitSelectionModel.selectedHandle()
        }
        .onKeyShortcut(KeyShortcut.deleteItem) {
            // Deletes only the single selected fit, and does nothing when no row is selected.
            fitSelectionModel.selectedHandle()?.let { onDeleteFits(listOf(it)) }
        }
        // On preview, so that Enter in the one-line search field, which takes the key itself, opens the top match
        .onKeyShortcut(KeyShortcut.anyEnter(), onlyWhenFocused = true, onPreview = true) {
            if (fitListState.fitHandleBeingRenamed != null) {
                // Let the name editor handle the key
                consumeEvent = false
                return@onKeyShortcut
            }
            fitSelectionModel.selectedHandle()?.let { fitOpener.openFitPreferCurrentWindow(it) }
        }
        .onKeyShortcut(KeyShortcut.anyEnter(KeyboardModifierMatcher.command), onlyWhenFocused = true) {
            // Command+Enter opens the selected fit in a secondary window. Unlike the plain Enter
            // and copy shortcuts, this handler does not check for an ongoing rename.
            fitSelectionModel.selectedHandle()?.let { fitOpener.openFitInSecondaryWindow(it) }
        }
        .onKeyShortcut(KeyShortcut.copyToClipboard, onlyWhenFocused = true) {
            if (fitListState.fitHandleBeingRenamed != null) {
                // Let the name editor handle the key
                consumeEvent = false
                return@onKeyShortcut
            }
            // Copies through the same fitCopier used by the context menu's Copy item.
            fitListState.selectionModel.selectedHandle()?.let { fitCopier.copy(it) }
        }
    ) {
        FitSearchField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = spacing.small)
                .padding(horizontal = spacing.horizontalEdgeMargin),
            searchText = searchText,
            onSearched = { searchText = it },
        )

        FitList(
            state = fitListState,
            currentlyDisplayedFit = displayedFitHandle,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            onRenameFit = onRenameFit,
            onDuplicateFit = { fitHandle -> duplicateFit(fitHandle) },
            onDeleteFits = onDeleteFits,
            fitCopier = fitCopier,
        )

        // The buttons are packed to the right end of the row, with a small gap between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = spacing.horizontalEdgeMargin,
                    vertical = spacing.medium,
                ),
            horizontalArrangement = Arrangement.spacedBy(spacing.small, Alignment.End),
        ) {
            // Both tooltips are anchored above the button's top center and shifted up by xxsmall.
            val tooltipPlacement = EasyTooltipPlacement.ElementTopCenter(DpOffsetY(-spacing.xxsmall))
            // The tooltip also shows CreateNewFitKeyShortcut next to its text.
            IxlavikTheme.RaisedButtonWithText(
                text = "New Fit",
                modifier = Modifier
                    .nonFocusable()
                    .tooltip("Create new fit", CreateNewFitKeyShortcut, placement = tooltipPlacement),
                onClick = onCreateNewFit,
            )
            ImportFitsButton(
                modifier = Modifier
                    .nonFocusable()
                    .tooltip("Import fits from external sources", placement = tooltipPlacement),
                onImportFitFromClipboard = onImportFitFromClipboard,
                onImportFitsFromXmlFile = onImportFitsFromXmlFile,
            )
        }
    }
}

@Composable
private fun FitSearchField(
    modifier: Modifier,
    searchText: String,
    onSearched: (String) -> Unit,
) {
    // Used only once, to focus the search field when it first enters composition.
    val focusRequester = remember { FocusRequester() }

    // Command+F is passed as the field's focus shortcut, and the test tag lets tests locate the
    // field.
    SearchField(
        modifier = modifier
            .testTag("fit-search-field")
            .focusRequester(focusRequester),
        searchText = searchText,
        placeholderText = "Fit or ship name",
        focusKeyShortcut = KeyShortcut(Key.F, KeyboardModifierMatcher.command),
        onSearched = onSearched,
    )

    // LaunchedEffect(Unit) runs once when the field enters composition, so typing goes straight
    // into the search.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Shorthand used by every shortcut and menu action; it returns null when no row is selected.
 */
private fun SingleItemListSelectionModel<FitHandle>.selectedHandle(): FitHandle? =
    selectedItem()

/**
 * Shows the rows of state.fitHandles, or a centered message when there are none. Right-clicking a
 * row selects it and opens a context menu, and every menu action is applied to the selected fit.
 */
@Composable
private fun FitList(
    state: FitListState,
    currentlyDisplayedFit: FitHandle?,
    modifier: Modifier = Modifier,
    onRenameFit: (FitHandle, newName: String) -> Unit,
    onDuplicateFit: (FitHandle) -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    fitCopier: FitCopier,
) {
    val fitHandles = state.fitHandles

    // The early return skips the list, scroll shadows and context menu entirely when there are no
    // rows.
    if (fitHandles.isEmpty()) {
        Text(
            text = if (state.isQueryEmpty) "No fits yet" else "No matching fits",
            modifier = modifier
                .fillMaxWidth()
                .padding(top = spacing.xxlarge),
            textAlign = TextAlign.Center,
        )
        return
    }

    val selectionModel = state.selectionModel
    val fitOpener = LocalFitOpener.current

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        val listFocusRequester = remember { FocusRequester() }
        // The DropdownMenuState sits inside a MutableState, so menuItem can close it through
        // state.value and the right-click handler can open it by setting its status.
        val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }

        ScrollShadow(
            listState = state.lazyListState,
            top = true,
            bottom = true,
        )

        LazyColumnExt(
            state = state.lazyListState,
            selectionModel = selectionModel,
            selectedItemBackground = colors.selectedItemBackground,
            modifier = Modifier
                .testTag("fit-list")
                .onOpenContextMenu { position ->
                    val index = state.lazyListState.itemIndexAt(position.y) ?: return@onOpenContextMenu
                    // The row under the pointer is selected before the menu opens, so the actions
                    // apply to that row. A right-click below the last row gets no index and
                    // returns early, so no menu opens.
                    selectionModel.selectIndex(index)
                    contextMenuState.value.status = DropdownMenuState.Status.Open(position)
                }
                .focusWhenClicked(listFocusRequester),
        ) {
            // Rows are matched by equality, so only the handle being renamed shows an editor and
            // every other row shows a plain item.
            items(fitHandles.size) { index ->
                val fitHandle = fitHandles[index]
                if (fitHandle == state.fitHandleBeingRenamed) {
                    // When editing finishes, the rename target is cleared and focus returns to the
                    // list. The panel's onlyWhenFocused shortcuts work only while focus is inside
                    // it.
                    FitNameEditor(
                        fitName = fitHandle.name,
                        shipType = fitHandle.shipType,
                        modifier = Modifier.fillMaxWidth(),
                        onRename = { newName -> onRenameFit(fitHandle, newName) },
                        onEditingFinished = {
                            state.fitHandleBeingRenamed = null
                            listFocusRequester.requestFocus()
                        },
                    )
                } else {
                    FitListItem(
                        fitName = fitHandle.name,
                        shipType = fitHandle.shipType,
                        isCurrentlyDisplayed = fitHandle == currentlyDisplayedFit,
                        modifier = Modifier
                            .onMousePress(clickCount = ClickCount.DOUBLE) {
                                // A double press opens the fit in the current window when
                                // possible, the same action as Enter.
                                fitOpener.openFitPreferCurrentWindow(fitHandle)
                            },
                    )
                }
            }
        }

        val windowManager = LocalIxlavikWindowManager.current
        val scope = rememberCoroutineScope()

        // Each item goes through menuItem, which reads the selection when the item is activated.
        ContextMenu(contextMenuState.value) {
            menuItem(
                text = "Open in New Window",
                icon = { Icons.OpenInNew() },
                keyShortcut = KeyShortcut(Key.Enter, KeyboardModifierMatcher.command),
                action = { fitOpener.openFitInSecondaryWindow(it) },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            // showShipInfo is launched in this composable's coroutine scope, so the menu action
            // itself returns at once.
            menuItem(
                text = "Ship Info",
                icon = { Icons.EveItemInfo() },
                action = { fitHandle ->
                    scope.launch { windowManager.showShipInfo(fitHandle) }
                },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            MenuSeparator()
            menuItem(
                text = "Copy",
                icon = { Icons.Copy() },
                keyShortcut = KeyShortcut.copyToClipboard,
                action = { fitCopier.copy(it) },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            menuItem(
                text = "Copy with Options…",
                icon = { Icons.CopyWithOptions() },
                action = { fitCopier.copyWithOptions(it) },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            menuItem(
                text = "Rename",
                icon = { Icons.Edit() },
                keyShortcut = KeyShortcut.renameItem,
                action = { state.fitHandleBeingRenamed = it },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            MenuSeparator()
            menuItem(
                text = "Duplicate",
                icon = { Icons.Duplicate() },
                action = { onDuplicateFit(it) },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
            menuItem(
                text = "Delete",
                icon = { Icons.Delete() },
                keyShortcut = KeyShortcut.deleteItem.first(),
                action = { onDeleteFits(listOf(it)) },
                selectionModel = selectionModel,
                state = contextMenuState,
            )
        }
    }
}

/**
 * A context menu item that applies [action] to the selected fit.
 */
@Composable
private fun menuItem(
    text: String,
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    action: (FitHandle) -> Unit,
    selectionModel: SingleItemListSelectionModel<FitHandle>,
    state: MutableState<DropdownMenuState>,
) {
    // Space for a shortcut is reserved even for items without one, so all labels line up. Closing
    // goes through state.value::close, bound to the DropdownMenuState held when this composes. If
    // nothing is selected, the action does nothing.
    MenuItem(
        text,
        icon = icon,
        keyShortcut = keyShortcut,
        reserveSpaceForKeyShortcut = true,
        onCloseMenu = state.value::close,
        action = {
            selectionModel.selectedHandle()?.let(action)
        }
    )
}

@Composable
private fun ImportFitsButton(
    modifier: Modifier,
    onImportFitFromClipboard: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
) {
    // The menu offers two import sources, each forwarded to the caller's callback. The local
    // menuItem fixes the shortcut column at the medium width so both entries line up.
    MenuButton(
        modifier = modifier,
        offset = DpOffsetY(spacing.xxxsmall),
        buttonContents = { onClick ->
            IxlavikTheme.RaisedButtonWithText(
                text = "Import…",
                onClick = onClick,
            )
        },
        menuContent = { onCloseMenu ->
            @Composable
            fun menuItem(
                text: String,
                icon: (@Composable () -> Unit)? = null,
                keyShortcut: KeyShortcut? = null,
                action: () -> Unit,
            ) {
                MenuItem(
                    text,
                    icon = icon,
                    keyShortcut = keyShortcut,
                    reserveSpaceForKeyShortcut = true,
                    keyShortcutDescriptionWidth = sizes.menuItemKeyShortcutWidthMedium,
                    onCloseMenu = onCloseMenu,
                    action = action,
                )
            }

            menuItem(
                text = "Import from XML File",
                icon = { Icons.ImportFits() },
                action = onImportFitsFromXmlFile,
            )
            menuItem(
                text = "Paste from Clipboard",
                icon = { Icons.Paste() },
                keyShortcut = PasteFitFromClipboardKeyShortcut,
                action = onImportFitFromClipboard,
            )
        },
    )
}

/**
 * Renders a fit row with the ship icon, the fit name cut with an ellipsis, and a tooltip showing
 * the ship type's name at the row's right end. When isCurrentlyDisplayed is true, it also adds the
 * small dot that marks the fit shown in the window.
 */
@Composable
internal fun FitListItem(
    fitName: String,
    shipType: ShipType,
    isCurrentlyDisplayed: Boolean,
    modifier: Modifier = Modifier,
) {
    FitListItemLayout(
        shipType = shipType,
        showCurrentItemIndicator = isCurrentlyDisplayed,
        modifier = modifier
            .testTag("fit-item")
            .tooltip(
                text = shipType.name,
                placement = EasyTooltipPlacement.ElementCenterEnd(DpOffsetX(spacing.xxxsmall)),
            ),
        fitNameContent = {
            Text(
                text = fitName,
                modifier = Modifier
                    .testTag("fit-item-fit-name"),
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

/**
 * Uses the same layout as FitListItem, so the icon and name keep their place when a row switches
 * into editing. The indicator dot is never shown here.
 */
@Composable
internal fun FitNameEditor(
    fitName: String,
    shipType: ShipType,
    modifier: Modifier,
    onRename: (String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    FitListItemLayout(
        shipType = shipType,
        modifier = modifier,
        fitNameContent = {
            ItemNameEditor(
                name = fitName,
                modifier = Modifier.fillMaxWidth(),
                onRename = onRename,
                onEditingFinished = onEditingFinished,
            )
        },
    )
}

@Composable
private fun FitListItemLayout(
    shipType: ShipType,
    showCurrentItemIndicator: Boolean = false,
    modifier: Modifier = Modifier,
    fitNameContent: @Composable () -> Unit,
) {
    // The outer Box lets the indicator dot overlay the row at its left edge without shifting the
    // icon or the name.
    Box {
        Row(
            modifier = modifier
                .padding(
                    horizontal = spacing.horizontalEdgeMargin,
                    vertical = spacing.xsmall,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icons.EveItemType(
                shipType,
                modifier = Modifier
                    .size(sizes.eveTypeIconMedium)
            )

            Spacer(Modifier.width(spacing.small))

            fitNameContent()
        }

        // A 4 dp circle, vertically centered, is inset by a quarter of the horizontal edge margin,
        // so it sits inside the row's left margin before the icon.
        if (showCurrentItemIndicator) {
            Box(
                modifier = Modifier
                    .padding(start = spacing.horizontalEdgeMargin / 4)
                    .size(4.dp)
                    .align(Alignment.CenterStart)
                    .background(colors.currentItemIndicator, CircleShape)
            )
        }
    }
}
