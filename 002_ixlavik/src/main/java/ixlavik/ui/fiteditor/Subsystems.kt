/*
 * Builds the fit editor's subsystem section, with one grid row per subsystem kind. Each row shows
 * the fitted subsystem's icon, a name carousel, its fit resources and its effect, and switches to
 * an auto-suggest selector while being edited. The selector, the carousel key shortcuts and the
 * context-menu paste all apply changes through SubsystemActions. setSubsystemAction packages a
 * change as an undoable edit that remembers the type it replaces.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString

import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.SubsystemType

import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Subsystem
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemFitResources
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.CompositionCounters
import ixlavik.utils.onEmptyQueryReturn

/**
 * Returns null when the requested type is already fitted, so a no-op change never becomes an edit.
 * The `!!` throws if the fit has no subsystems, so callers must only pass fits that have them.
 */
internal fun setSubsystemAction(fit: Fit, newType: SubsystemType): FitEditingAction? {
    val subsystemKind = newType.kind
    // The previous type is read once, when the action is built, so revertEdit always restores the
    // type that was fitted before this edit, however many times it is redone and undone.
    val prevType = fit.requiredSubsystemByKind!![subsystemKind].type
    if (prevType == newType) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setSubsystem(fit, newType)
        }
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setSubsystem(fit, prevType)
        }
    }
}

/**
 * Returns the subsystem auto-suggest for this ship, which offers the carousel items when the query is empty.
 */
@Composable
private fun ShipType.rememberAutoSuggest(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
): suspend (String) -> List<SubsystemType> {
    val autoSuggest = IxlavikContext.autoSuggest.subsystemTypes(this, subsystemKind)
    // The wrapper is rebuilt only when the suggestion source or the carousel changes. An empty
    // query returns the carousel's items instead of running a search.
    return remember(autoSuggest, carousel) {
        onEmptyQueryReturn(autoSuggest) { carousel.items }
    }
}

@Composable
private fun GridScope.GridRowScope.SubsystemSelectorRow(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
    onSubsystemSelected: (SubsystemType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // The ship type comes from the current LocalFit, because the suggestions depend on which ship
    // the subsystem is for.
    val shipType = LocalFit.current.ship.type
    val autoSuggest = shipType.rememberAutoSuggest(subsystemKind, carousel)
    ItemSelectorRow(
        onItemSelected = onSubsystemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemText = { subsystemType -> subsystemType.shortName(false) },
        suggestedItemContent = { subsystemType -> DefaultSuggestedEveItemTypeIcon(subsystemType) },
        placeholder = "${subsystemKind.displayName} Subsystem"
    )
}

@Composable
private fun GridScope.GridRowScope.SubsystemSlotContent(subsystem: Subsystem, carousel: Carousel<SubsystemType>) {
    // Column layout: column 0 is left empty, then the type icon. The name carousel is placed at
    // column 2, before the resources at 5 and the effect at 6.
    emptyCell(0)
    TypeIconCell(subsystem)
    cell(2, 3) {
        CarouselSlotContent(
            carousel,
            subsystem.type,
            modifier = Modifier.fillMaxWidth()
        ) { type -> type.shortName(false) }
    }
    cell(5) { TextAndTooltipCell(displayedSubsystemFitResources(subsystem.type)) }
    cell(6) { TextAndTooltipCell(LocalFit.current.displayedSubsystemEffect(subsystem)) }
}

/**
 * A context action that pastes a subsystem of the given kind from the clipboard; subsystems of other kinds are
 * ignored.
 */
private fun SlotContextAction.Companion.pasteSubsystem(
    clipboardManager: ClipboardManager,
    subsystemKind: SubsystemType.Kind,
    setSubsystem: (SubsystemType) -> Unit
) =
    pasteFromClipboard(clipboardManager, ::subsystemTypeFromClipboardText) { subsystemType ->
        if (subsystemKind == subsystemType.kind) {
            // A pasted subsystem of a different kind is silently ignored, so pasting never changes
            // a row of another kind.
            setSubsystem(subsystemType)
        }
    }

@Composable
internal fun GridScope.SubsystemRow(subsystem: Subsystem, actions: SubsystemActions) {
    val subsystemKind = subsystem.type.kind
    val testTag = TestTags.FitEditor.subsystemRow(subsystemKind)
    CompositionCounters.recomposed(testTag)
    val shipType = LocalFit.current.ship.type
    val fitCarousel = rememberSubsystemCarousel(shipType, subsystemKind)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    // The subsystem is a key, so the copy action reads the clipboard text of the subsystem
    // currently shown, not of an earlier one.
    val contextActions = remember(subsystem, actions, clipboardManager, windowManager) {
        listOf(
            SlotContextAction.showInfo(windowManager, subsystem),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboardManager, subsystem::clipboardText),
            SlotContextAction.pasteSubsystem(clipboardManager, subsystemKind) { subsystemType ->
                actions.setSubsystem(subsystemType)
            }
        )
    }
    // Keyboard stepping through the carousel calls setSubsystem with a second argument of true,
    // while selection and paste use its default.
    val keyShortcuts = Modifier.carouselShortcuts(
        fitCarousel,
        subsystem.type
    ) { subsystemType -> actions.setSubsystem(subsystemType, true) }
    // The editor lambda calls onEditingCompleted after applying a selection and also on cancel.
    // Either way the row leaves editing mode.
    SlotRow(
        contextActions = contextActions,
        keyShortcuts = keyShortcuts,
        modifier = Modifier.testTag(testTag),
        editor = { onEditingCompleted ->
            SubsystemSelectorRow(
                subsystemKind,
                fitCarousel,
                onSubsystemSelected = { subsystemType ->
                    actions.setSubsystem(subsystemType)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted
            )
        }
    ) {
        SubsystemSlotContent(subsystem, fitCarousel)
    }
}

@Composable
fun GridScope.SubsystemsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // A fit without subsystems adds no rows and reports 0 consumed rows.
    val subsystemByKind = fit.subsystemByKind ?: return 0
    var rowIndex = firstRowIndex

    // The section title takes the first row index, and subsystem rows follow it.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Subsystems"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Every kind gets a row, in the enum's declaration order. This relies on subsystemByKind
    // having an entry for each kind.
    for (subsystemKind in SubsystemType.Kind.entries) {
        inRow(rowIndex++) {
            SubsystemRow(
                subsystem = subsystemByKind[subsystemKind],
                actions = remember(fit, undoRedoQueue) {
                    SubsystemActions(fit, undoRedoQueue)
                }
            )
        }
    }

    // Returns the number of rows used, which is the title plus one row per kind. For example, with
    // four kinds and firstRowIndex 10, rowIndex ends at 15 and 5 is returned.
    return rowIndex - firstRowIndex
}
