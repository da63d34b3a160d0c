/*
 * Builds the fit editor's tactical mode section, and its key shortcuts change the mode through
 * undoable actions. TacticalModeSection emits a title row and a single slot row, and only does so
 * when the fit has a tactical mode. TacticalModeRow shares one remembered carousel among three
 * uses: the shown slot content, the carousel shortcuts and the searchable selector editor. Every
 * mode change from the row goes through TacticalModeActions. The key shortcuts instead push a
 * setTacticalModeAction onto the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.input.onKeyShortcut
import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.TacticalModeType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.TacticalMode
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn

/**
 * Preferred initial tactical mode of the passed [shipType]
 */
fun initialTacticalMode(shipType: ShipType): TacticalModeType? =
    IxlavikContext.eveData.tacticalModeTypesOrNull(shipType)?.get(TacticalModeType.Kind.DEFENSE)

/**
 * Handles key shortcuts to change tactical mode
 */
fun Modifier.tacticalModeKeyShortcuts(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue
): Modifier {
    // If the ship has no tactical mode types, the modifier is returned unchanged and no shortcuts
    // are registered.
    val tacticalModeTypes = IxlavikContext.eveData.tacticalModeTypesOrNull(fit.ship.type) ?: return this
    return onKeyShortcut(FitEditorKeyShortcuts.setDefenseMode) {
        // setTacticalModeAction returns null when the fit is already in the requested mode, so
        // pressing the current mode's shortcut adds no entry to the undo queue.
        setTacticalModeAction(fit, tacticalModeTypes[TacticalModeType.Kind.DEFENSE])?.let {
            undoRedoQueue.performAndAppend(it)
        }
    }.onKeyShortcut(FitEditorKeyShortcuts.setSharpshooterMode) {
        setTacticalModeAction(fit, tacticalModeTypes[TacticalModeType.Kind.SHARPSHOOTER])?.let {
            undoRedoQueue.performAndAppend(it)
        }
    }.onKeyShortcut(FitEditorKeyShortcuts.setPropulsionMode) {
        setTacticalModeAction(fit, tacticalModeTypes[TacticalModeType.Kind.PROPULSION])?.let {
            undoRedoQueue.performAndAppend(it)
        }
    }
}

/**
 * Returns the action that switches the fit to [newMode], or `null` if it's already in that mode.
 */
internal fun setTacticalModeAction(
    fit: Fit,
    newMode: TacticalModeType
): FitEditingAction? {
    // The previous mode is captured when the action is created, so revertEdit restores that mode
    // even after later edits. The non-null assertion requires that the fit has a tactical mode.
    val prevMode = fit.tacticalMode!!.type
    if (prevMode == newMode) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setTacticalMode(fit, newMode)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setTacticalMode(fit, prevMode)
        }
    }
}

@Composable
private fun ShipType.rememberAutoSuggest(
    carousel: Carousel<TacticalModeType>
): suspend (String) -> List<TacticalModeType> {
    val autoSuggest = IxlavikContext.autoSuggest.tacticalModes(this)
    // The wrapper is rebuilt only when the suggester or the carousel changes. An empty query
    // returns every carousel item, so the selector lists all modes before anything is typed.
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn {
            carousel.items
        }
    }
}

@Composable
private fun GridScope.GridRowScope.TacticalModeSelectorRow(
    carousel: Carousel<TacticalModeType>,
    onTacticalModeSelected: (TacticalModeType) -> Unit,
    onEditingCancelled: () -> Unit
) {
    val fit = LocalFit.current
    val autoSuggest = fit.ship.type.rememberAutoSuggest(carousel)
    ItemSelectorRow<TacticalModeType>(
        onItemSelected = remember(onTacticalModeSelected) { { onTacticalModeSelected(it) } },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemText = { it.shortName() },
        placeholder = "Tactical mode",
    )
}

@Composable
private fun GridScope.GridRowScope.TacticalModeSlotContent(
    tacticalMode: TacticalMode,
    carousel: Carousel<TacticalModeType>
) {
    // The first two columns stay blank. The mode name cell starts at column 2, and the effect text
    // goes in column 6.
    emptyCell(0)
    emptyCell(1)
    cell(2, 4) {
        // The carousel slot shows the current mode's short name, with the carousel passed in
        // alongside it.
        CarouselSlotContent(
            carousel = carousel,
            item = tacticalMode.type,
            modifier = Modifier.fillMaxWidth(),
            text = { it.shortName() },
        )
    }
    cell(6) {
        // The effect text is derived from the current fit and mode, each time this cell composes.
        TextAndTooltipCell(displayedTacticalModeEffect(LocalFit.current, tacticalMode))
    }
}

@Composable
internal fun GridScope.TacticalModeRow(
    currentMode: TacticalMode,
    actions: TacticalModeActions
) {
    val fit = LocalFit.current
    val carousel = rememberTacticalModeCarousel(fit.ship.type)
    SlotRow(
        Modifier.testTag("tactical-mode-slot"),
        Modifier.carouselShortcuts(
            carousel = carousel,
            currentItem = currentMode.type,
            setItem = remember(actions) {
                { newMode: TacticalModeType ->
                    actions.setTacticalMode(newMode, true)
                }
            }
        ),
        editor = { onEditingCompleted ->
            TacticalModeSelectorRow(
                carousel = carousel,
                onTacticalModeSelected = remember(actions, onEditingCompleted) {
                    { newMode: TacticalModeType ->
                        actions.setTacticalMode(newMode)
                        // The editor is closed only after the new mode has been applied.
                        onEditingCompleted()
                    }
                },
                onEditingCancelled = onEditingCompleted
            )
        },
        content = {
            TacticalModeSlotContent(
                tacticalMode = currentMode,
                carousel = carousel
            )
        }
    )
}

@Composable
private fun tacticalModeSectionTitle() = buildAnnotatedString {
    append("Tactical Mode")
    append("  ")
    withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
        // The hint lists the digit keys for the Shift shortcuts, joined by middle dots.
        append("Shift-1\u00b72\u00b73")
    }
}

/**
 * Emits the tactical mode section, if the fit has a tactical mode, and returns the number of rows it took.
 */
@Composable
fun GridScope.TacticalModeSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit
): Int {
    // Fits without a tactical mode emit nothing and take zero rows.
    val tacticalMode = fit.tacticalMode ?: return 0
    SectionTitleRow(
        firstRowIndex = firstRowIndex,
        isFirstSection = isFirst,
        title = tacticalModeSectionTitle()
    )
    val firstSlotRowIndex = firstRowIndex + 1
    inRow(firstSlotRowIndex) {
        TacticalModeRow(tacticalMode, rememberTacticalModeActions(fit))
    }
    // Two rows are taken: the title at firstRowIndex and the mode slot at firstRowIndex + 1.
    // Callers use this count to place the next section.
    return 2
}
