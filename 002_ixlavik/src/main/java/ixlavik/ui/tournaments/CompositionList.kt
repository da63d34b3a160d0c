/*
 * Shows a tournament's compositions as a panel with a name search field, a selectable list with a
 * right-click menu and inline renaming, and buttons to create a composition or paste one from the
 * clipboard. The search text feeds a derived filtered list, which is wrapped in a
 * CompositionsListState. Its selectionModel and compositionBeingRenamed drive the keyboard
 * handlers, the menu and the list rows. Create, paste and duplicate all end in
 * onCompositionCreated, which stores the new composition as pending. While it is pending, the
 * search is cleared, the new row is selected and renamed, and once that rename ends focus moves to
 * the composition editor instead of back to the list. Deleting asks for confirmation and then
 * removes the composition in a coroutine.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenu
import compose.utils.EasyTooltipPlacement
import compose.utils.LocalKeyShortcutsManager
import compose.utils.bringIntoViewWhenFocusedWithMargins
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.utils.itemIndexAt
import compose.widgets.LazyColumnExt
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.moveSelectionWithKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.Icons
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.CreateNewFitKeyShortcut
import ixlavik.ui.PasteFitFromClipboardKeyShortcut
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.ScrollShadow
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.ui.widgets.emptyIcon
import ixlavik.utils.DpOffsetY
import ixlavik.utils.ItemNameEditor
import ixlavik.utils.copyName
import ixlavik.utils.nonFocusable

/**
 * These paddings are shared by CompositionListItem and CompNameEditor, so a name's text stays in
 * the same place whether the row is shown plain or being edited.
 */
private val CompNameItemPaddingHorizontal =
    IxlavikTheme.spacing.horizontalEdgeMargin
private val CompNameItemPaddingVertical = IxlavikTheme.spacing.xsmall

/**
 * The create and paste shortcuts reuse the fit shortcuts. The tooltips and the register calls both
 * read these values, so the keys shown in a tooltip always match the keys that are bound.
 */
private val CreateNewCompositionKeyShortcut =
    CreateNewFitKeyShortcut

private val PasteCompositionFromClipboardKeyShortcut =
    PasteFitFromClipboardKeyShortcut

@Composable
fun CompositionsPanel(
    tournament: Tournament,
    onShowComposition: (Composition) -> Unit,
    focusCompositionEditor: () -> Unit,
) {
    // Holds the composition that was just created, pasted or duplicated until its first rename
    // ends. While it is non-null, the effects below select it and start renaming it, and finishing
    // the rename sends focus to the editor.
    val newlyCreatedComposition =
        remember { mutableStateOf<Composition?>(null) }

    val searchText = remember { mutableStateOf("") }
    // This check runs on every recomposition while a composition is pending. Writing the empty
    // string again stores an equal value, which the default structural policy treats as no change,
    // so it does not start a recomposition loop.
    if (newlyCreatedComposition.value != null) {
        // reset search text to make sure this list includes the new composition
        searchText.value = ""
    }

    val queryIsEmpty = searchText.value.isEmpty()

    val compositionsListFocusRequester = remember { FocusRequester() }

    // The state is keyed on the list instance, so a new tournament list rebuilds it.
    // derivedStateOf reads searchText itself, so typing refilters without re-keying. For example,
    // the query "ab" keeps "Abc" and "Slab", because matching is a case-insensitive contains. An
    // empty query returns the tournament list unchanged.
    val filteredComps = remember(tournament.compositions) {
        derivedStateOf {
            val query = searchText.value
            if (query.isEmpty())
                tournament.compositions
            else
                tournament.compositions.filter { it.name.contains(query, ignoreCase = true) }
        }
    }

    val lazyListState =
        rememberLazyListState()

    // A new state object is built whenever the filtered list or the empty-query flag changes. The
    // same lazyListState is passed to each new object, so the scroll position is kept across
    // rebuilds.
    val listState = remember(filteredComps.value, lazyListState, queryIsEmpty) {
        CompositionsListState(
            compositions = filteredComps.value,
            lazyListState = lazyListState,
            queryIsEmpty = queryIsEmpty,
        )
    }
    val selectionModel = listState.selectionModel

    val coroutineScope = rememberCoroutineScope()
    val dialogs = LocalStandardDialogs.current

    // This effect is keyed on listState as well as on the pending value. Clearing the search
    // changes the filtered list and so rebuilds listState, and this effect then runs again,
    // selecting and renaming the new item in the rebuilt state rather than in the old one.
    LaunchedEffect(listState, newlyCreatedComposition.value) {
        val newly = newlyCreatedComposition.value
        if (newly != null) {
            selectionModel.selectItem(newly)
            listState.compositionBeingRenamed = newly
        }
    }

    // After every filter change the list keeps a sensible selection: an empty result clears it,
    // and otherwise the first row is selected. While a new composition is pending, the effect
    // above sets the selection instead, so this effect does not move it to row 0.
    LaunchedEffect(filteredComps.value) {
        val comps = filteredComps.value
        if (comps.isEmpty()) {
            selectionModel.clearSelection()
        } else if (newlyCreatedComposition.value == null) {
            selectionModel.selectIndex(0)
        }
    }

    // Clamps the selection when the list shrinks. For example, with 5 items and index 4 selected,
    // removing one makes lastIndex 3, so index 3 is selected.
    LaunchedEffect(listState.compositions.size) {
        selectionModel.apply {
            val sel = selectedIndex
            if (sel != null && sel > listState.compositions.lastIndex) {
                selectIndex(listState.compositions.lastIndex)
            }
        }
    }

    val keyShortcutsManager = LocalKeyShortcutsManager.current

    // The shortcut calls the same function as the New Composition button, so the keyboard and a
    // click create the composition the same way.
    keyShortcutsManager.register(CreateNewCompositionKeyShortcut) {
        onCreateNewComposition(
            tournament = tournament,
            onShowComposition = onShowComposition,
            newlyCreatedComposition = newlyCreatedComposition,
        )
    }

    val clipboardManager = LocalClipboardManager.current
    val snackbarHostState = LocalSnackbarHost.current

    // The paste shortcut and the From Clipboard button share one handler, with the same clipboard,
    // snackbar and pending-state arguments.
    keyShortcutsManager.register(PasteCompositionFromClipboardKeyShortcut) {
        onPasteCompositionFromClipboard(
            coroutineScope = coroutineScope,
            clipboardManager = clipboardManager,
            snackbarHostState = snackbarHostState,
            tournament = tournament,
            onShowComposition = onShowComposition,
            newlyCreatedComposition = newlyCreatedComposition,
        )
    }

    // This one copier is used by both the copy key handler and the menu's Copy item.
    val compositionCopier = rememberCompositionCopier()

    // The key handlers sit on the whole Column, which contains both the search field and the list.
    // Moving the selection, F2, delete, Enter and copy therefore act on the selected list item
    // while focus is anywhere inside the panel.
    Column(
        Modifier
            .fillMaxSize()
            .moveSelectionWithKeys(
                selectionModel = selectionModel,
                onPreview = true,
            )
            .onKeyShortcut(Key.F2, onPreview = true) {
                // F2 only marks the selected composition as being renamed. When nothing is
                // selected, it does nothing.
                selectionModel.selectedItem()?.let {
                    onEditCompositionName(listState = listState, composition = it)
                }
            }
            .onKeyShortcut(KeyShortcut.deleteItem) {
                // Deleting never happens directly; it goes through the confirmation dialog in
                // onDeleteComposition.
                selectionModel.selectedItem()?.let {
                    onDeleteComposition(
                        dialogs = dialogs,
                        coroutineScope = coroutineScope,
                        tournament = tournament,
                        composition = it,
                    )
                }
            }
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                // Without this check, pressing Enter while renaming would open the selected
                // composition instead of committing the typed name.
                if (listState.compositionBeingRenamed != null) {
                    // Let the event pass on to the name editor
                    consumeEvent = false
                } else {
                    selectionModel.selectedItem()?.let {
                        onShowComposition(it)
                    }
                }
            }
            .onKeyShortcut(KeyShortcut.copyToClipboard, onPreview = true) {
                // Copy is passed on to the name editor while renaming, so its own copy works.
                if (listState.compositionBeingRenamed != null) {
                    consumeEvent = false
                    return@onKeyShortcut
                }
                // When no rename is in progress, the selected composition goes to the copier. With
                // no selection, the key press is consumed and nothing is copied.
                listState.selectionModel.selectedItem()?.let {
                    compositionCopier.copy(it)
                }
            }
    ) {
        // The search field comes first in the Column and takes focus when it first appears.
        CompositionsSearchField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = IxlavikTheme.spacing.small)
                .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
            searchText = searchText.value,
            onSearched = {
                searchText.value = it
            },
        )

        // The list only reports events. Renaming, the end of a rename, copying, duplicating and
        // deleting are all decided by the lambdas passed in here.
        CompositionsList(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .focusRequester(compositionsListFocusRequester),
            onShowComposition = onShowComposition,
            onRenameComposition = { c, newName ->
                c.name = newName
            },
            onEditingNameFinished = { c ->
                listState.compositionBeingRenamed = null
                if (c == newlyCreatedComposition.value) {
                    // Clearing the pending value ends the new-composition flow, so later filter
                    // changes select row 0 again.
                    newlyCreatedComposition.value = null
                    // onShowComposition was already called for this composition in
                    // onCompositionCreated, so focus moves straight to its editor.
                    focusCompositionEditor()
                } else {
                    // Return focus to the list
                    compositionsListFocusRequester.requestFocus()
                }
            },
            onCopyComposition = { compositionCopier.copy(it) },
            onEditCompositionName = { comp ->
                onEditCompositionName(listState, comp)
            },
            onDuplicateComposition = { comp ->
                onDuplicateComposition(
                    coroutineScope = coroutineScope,
                    tournament = tournament,
                    onShowComposition = onShowComposition,
                    newlyCreatedComposition = newlyCreatedComposition,
                    composition = comp,
                )
            },
            onDeleteComposition = {
                onDeleteComposition(
                    dialogs = dialogs,
                    coroutineScope = coroutineScope,
                    tournament = tournament,
                    composition = it,
                )
            },
        )

        // The buttons are aligned to the end of the row, with small gaps between them.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                    vertical = IxlavikTheme.spacing.medium
                ),
            horizontalArrangement = Arrangement.spacedBy(
                IxlavikTheme.spacing.small,
                Alignment.End
            ),
        ) {
            // Both tooltips share this placement: centred above the button and moved up by
            // xxsmall.
            val tooltipPlacement =
                EasyTooltipPlacement.ElementTopCenter(
                    offset = DpOffsetY(-IxlavikTheme.spacing.xxsmall)
                )

            // A click runs the same handler as the create shortcut, and the tooltip shows that
            // shortcut.
            IxlavikTheme.RaisedButtonWithText(
                text = "New Composition",
                modifier = Modifier
                    .testTag("new-comp-button")
                    .nonFocusable()
                    .tooltip(
                        text = "Create new composition",
                        keyShortcut = CreateNewCompositionKeyShortcut,
                        placement = tooltipPlacement,
                    ),
                onClick = {
                    onCreateNewComposition(
                        tournament = tournament,
                        onShowComposition = onShowComposition,
                        newlyCreatedComposition = newlyCreatedComposition,
                    )
                },
            )

            // A click runs the same clipboard handler as the paste shortcut, so a missing or
            // unparseable clipboard shows the same snackbars.
            IxlavikTheme.RaisedButtonWithText(
                text = "From Clipboard",
                modifier = Modifier
                    .nonFocusable()
                    .tooltip(
                        text = "Paste composition from clipboard",
                        keyShortcut = PasteCompositionFromClipboardKeyShortcut,
                        placement = tooltipPlacement,
                    ),
                onClick = {
                    onPasteCompositionFromClipboard(
                        coroutineScope = coroutineScope,
                        clipboardManager = clipboardManager,
                        snackbarHostState = snackbarHostState,
                        tournament = tournament,
                        onShowComposition = onShowComposition,
                        newlyCreatedComposition = newlyCreatedComposition,
                    )
                }
            )
        }
    }
}

@Composable
private fun CompositionsSearchField(
    modifier: Modifier,
    searchText: String,
    onSearched: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    
    // This shortcut is F combined with the command modifier matcher, and it is passed to
    // SearchField as the key that focuses it.
    val focusKeyShortcut = KeyShortcut(key = Key.F, keyboardModifierMatcher = KeyboardModifierMatcher.command)
    
    SearchField(
        modifier.focusRequester(focusRequester),
        searchText = searchText,
        placeholderText = "Composition name",
        focusKeyShortcut = focusKeyShortcut,
        onSearched = onSearched,
    )

    // Keyed on Unit, so focus is requested once when the field first enters composition. Typing
    // then goes to the search field from the start.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@Composable
private fun CompositionsList(
    state: CompositionsListState,
    modifier: Modifier = Modifier,
    onShowComposition: (Composition) -> Unit,
    onRenameComposition: (Composition, String) -> Unit,
    onEditingNameFinished: (Composition) -> Unit,
    onCopyComposition: (Composition) -> Unit,
    onEditCompositionName: (Composition) -> Unit,
    onDuplicateComposition: (Composition) -> Unit,
    onDeleteComposition: (Composition) -> Unit,
) {
    // These are the filtered compositions that the state was built from, not necessarily the whole
    // tournament.
    val compositions = state.compositions
    val selectionModel = state.selectionModel

    // With a query, an empty list means nothing matched, not that the tournament has no
    // compositions, so isQueryEmpty chooses between the two messages.
    if (compositions.isEmpty()) {
        Text(
            modifier = modifier
                .fillMaxWidth()
                .padding(top = IxlavikTheme.spacing.xxlarge),
            text = if (state.isQueryEmpty) "No compositions yet" else "No matching compositions",
            textAlign = TextAlign.Center,
        )
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // The menu state is remembered inside the non-empty branch. It is therefore dropped,
            // and starts fresh, whenever the list becomes empty and this Box leaves composition.
            val contextMenuState =
                remember { mutableStateOf(DropdownMenuState()) }

            ScrollShadow(
                listState = state.lazyListState,
                top = true,
                bottom = true,
            )

            LazyColumnExt(
                modifier = Modifier
                    .onOpenContextMenu { position ->
                        val index = state.lazyListState.itemIndexAt(position.y)
                        // A right-click selects the row under the pointer before opening the menu,
                        // so the menu actions, which read the selection, act on that row. A null
                        // index opens no menu and leaves the selection unchanged.
                        if (index != null) {
                            selectionModel.selectIndex(index)
                            contextMenuState.value.status =
                                DropdownMenuState.Status.Open(position)
                        }
                    }
                    .focusWhenClicked(),
                state = state.lazyListState,
                selectionModel = selectionModel,
                selectedItemBackground = IxlavikTheme.colors.selectedItemBackground,
            ) {
                // Each row gets its index and the whole list, so an item reads its composition and
                // the rename state from these at that index.
                items(compositions.size) { i ->
                    compositionsListItem(
                        index = i,
                        compositions = compositions,
                        state = state,
                        onRenameComposition = onRenameComposition,
                        onEditingNameFinished = onEditingNameFinished,
                        onShowComposition = onShowComposition,
                    )
                }
            }

            // Each entry goes through menuItem, so each action runs on the selection at the time
            // of the click rather than on a composition captured earlier.
            ContextMenu(contextMenuState.value) {
                menuItem(
                    contextMenuState = contextMenuState,
                    selectionModel = selectionModel,
                    text = "Copy",
                    icon = { Icons.Copy() },
                    keyShortcut = KeyShortcut.copyToClipboard,
                    action = onCopyComposition,
                )

                menuItem(
                    contextMenuState = contextMenuState,
                    selectionModel = selectionModel,
                    text = "Rename",
                    icon = { Icons.Edit() },
                    keyShortcut = KeyShortcut.renameItem,
                    action = onEditCompositionName,
                )

                // Duplicate has no key shortcut; it is reached only from this menu.
                menuItem(
                    contextMenuState = contextMenuState,
                    selectionModel = selectionModel,
                    text = "Duplicate",
                    icon = { Icons.Duplicate() },
                    keyShortcut = null,
                    action = onDuplicateComposition,
                )

                // deleteItem is a collection of shortcuts. The menu labels only its first entry,
                // while the Column handler responds to the whole collection.
                menuItem(
                    contextMenuState = contextMenuState,
                    selectionModel = selectionModel,
                    text = "Delete",
                    icon = { Icons.Delete() },
                    keyShortcut = KeyShortcut.deleteItem.first(),
                    action = onDeleteComposition,
                )
            }
        }
    }
}

@Composable
private fun menuItem(
    contextMenuState: MutableState<DropdownMenuState>,
    selectionModel: SingleItemListSelectionModel<Composition>,
    text: String,
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    action: (Composition) -> Unit
) {
    // onCloseMenu is bound to the DropdownMenuState held when this item was composed. The action
    // looks up the selection only when clicked, and does nothing when there is none.
    MenuItem(
        text = text,
        icon = icon,
        keyShortcut = keyShortcut,
        onCloseMenu = contextMenuState.value::close,
        action = {
            selectionModel.selectedItem()?.let(action)
        },
    )
}

/**
 * Shows a composition's name in a row, using the same padding as the editor so that switching
 * between them does not move the text.
 */
@Composable
internal fun CompositionListItem(
    name: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(
                horizontal = CompNameItemPaddingHorizontal,
                vertical = CompNameItemPaddingVertical
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name)
    }
}

@Composable
internal fun CompNameEditor(
    name: String,
    modifier: Modifier,
    onRename: (String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    // The same padding is applied around the editor and passed as its bring-into-view margins.
    // When the editor gains focus, the list scrolls so the editor and its padding are visible.
    val padding = PaddingValues(
        horizontal = CompNameItemPaddingHorizontal,
        vertical = CompNameItemPaddingVertical,
    )

    ItemNameEditor(
        name = name,
        modifier = modifier
            .padding(padding)
            .bringIntoViewWhenFocusedWithMargins(padding),
        onRename = onRename,
        onEditingFinished = onEditingFinished,
    )
}

/**
 * Create, paste and duplicate all finish here. Setting the pending value starts the search reset,
 * selection and rename in CompositionsPanel, and onShowComposition then opens the composition.
 */
private fun onCompositionCreated(
    onShowComposition: (Composition) -> Unit,
    newlyCreatedComposition: MutableState<Composition?>,
    composition: Composition,
) {
    newlyCreatedComposition.value = composition
    onShowComposition(composition)
}

private fun onCreateNewComposition(
    tournament: Tournament,
    onShowComposition: (Composition) -> Unit,
    newlyCreatedComposition: MutableState<Composition?>,
) {
    // Every new composition gets the fixed name "New Composition". The rename started in
    // CompositionsPanel lets the user replace it straight away.
    val newComp = tournament.addEmptyComposition("New Composition")
    onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
}

private fun onPasteCompositionFromClipboard(
    coroutineScope: CoroutineScope,
    clipboardManager: ClipboardManager,
    snackbarHostState: SnackbarHostState,
    tournament: Tournament,
    onShowComposition: (Composition) -> Unit,
    newlyCreatedComposition: MutableState<Composition?>,
) {
    // The work runs in a coroutine because showSnackbar suspends.
    coroutineScope.launch {

        // When the clipboard holds no text, a snackbar reports it and nothing is added.
        val text = clipboardManager.getText()?.text
        if (text == null) {
            snackbarHostState.showSnackbar("No text in the clipboard")
            return@launch
        }

        // Text that cannot be read as a composition gives null, which shows the second message and
        // adds nothing.
        val composition = compositionFromClipboardText(text)
        if (composition == null) {
            snackbarHostState.showSnackbar("No composition detected in the clipboard")
            return@launch
        }

        // The value returned by addComposition, not the parsed one, is passed on to be shown,
        // selected and renamed.
        val newComp = tournament.addComposition(composition)
        onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
    }
}

private fun onEditCompositionName(
    listState: CompositionsListState,
    composition: Composition,
) {
    // Only marks the rename in the list state. The list rows and the Enter and copy handlers read
    // this value.
    listState.compositionBeingRenamed = composition
}

private fun onDuplicateComposition(
    coroutineScope: CoroutineScope,
    tournament: Tournament,
    onShowComposition: (Composition) -> Unit,
    newlyCreatedComposition: MutableState<Composition?>,
    composition: Composition,
) {
    coroutineScope.launch {
        // copyName is given every name in the tournament, not just the filtered ones, so the
        // duplicate's name is checked against all compositions.
        val newComp = tournament.duplicateComposition(
            toDuplicate = composition,
            newName = copyName(
                composition.name,
                existingNames = tournament.compositions.asSequence().map { it.name },
            ),
        )
        onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
    }
}

private fun onDeleteComposition(
    dialogs: StandardDialogs,
    coroutineScope: CoroutineScope,
    tournament: Tournament,
    composition: Composition,
) {
    // Nothing is removed unless the dialog is confirmed. The removal then runs in the panel's
    // coroutine scope, and when the shown list shrinks, the size effect in CompositionsPanel
    // clamps the selection.
    dialogs.showConfirmDialog(
        title = "Delete ${composition.name}?",
        actionButtonText = "Delete",
        onConfirm = {
            coroutineScope.launch {
                tournament.deleteComposition(composition)
            }
        }
    )
}
