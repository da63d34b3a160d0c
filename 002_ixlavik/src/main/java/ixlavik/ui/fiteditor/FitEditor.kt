/*
 * Lays out a fit's editor as a single grid, where each section composable writes its rows from a
 * running row index and returns how many rows it used. The editor tallies those counts to learn
 * which rows are section titles. The saved state supplies the undo/redo queue and the selection
 * model. The queue is also provided to descendant rows through a composition local, together with
 * the fit. The selection model's selectable rows are rebuilt from the tally on every composition.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.onKeyShortcut
import compose.widgets.SimpleGrid
import compose.widgets.moveSelectionWithKeys
import eve.data.ModuleSlotType
import ixlavik.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme

/**
 * The widths of the fit editor's columns: state icon, type icon, name, two extra columns, resources or slot, effect.
 */
private val FitEditorColumnWidths = listOf(
    IxlavikTheme.sizes.fitEditorSlotRowHeight,
    IxlavikTheme.sizes.fitEditorSlotRowHeight,
    Dp.Unspecified,
    40.dp,
    40.dp,
    80.dp,
    80.dp,
)

/**
 * The editor of [fit]: its sections, one row per slot, in a scrolling grid. Every edit goes through the undo/redo
 * queue of [savedFitState]; Up/Down/Home/End move the selected row.
 */
@Composable
fun FitEditor(
    fit: Fit,
    fitHandle: FitHandle,
    modifier: Modifier = Modifier,
    savedFitState: FitEditorSavedFitState,
) {
    val undoRedoQueue = savedFitState.undoRedoQueue
    val selectionModel = savedFitState.selectionModel
    // Providing the fit and the queue as composition locals lets rows deep inside a section read
    // them directly, as ImplantSection does with LocalFitEditorUndoRedoQueue.current, instead of
    // passing them through every section.
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides undoRedoQueue,
    ) {
        SimpleGrid(
            columnWidths = FitEditorColumnWidths,
            selectionModel = selectionModel,
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .tacticalModeKeyShortcuts(fit, undoRedoQueue)
                .onKeyShortcut(FitEditorKeyShortcuts.undo) { undoRedoQueue.undo() }
                .onKeyShortcut(FitEditorKeyShortcuts.redo) { undoRedoQueue.redo() }
                .moveSelectionWithKeys(selectionModel),
        ) {
            // rowIndex is always the next free grid row. titleRows collects the first row of each
            // non-empty section, which is that section's title row.
            var rowIndex = 0
            val titleRows = mutableListOf<Int>()
            fun addSection(rowCount: Int) {
                // A section returning zero drew nothing, not even a title, so nothing is recorded.
                // This also keeps titleRows empty, so the next section still gets isFirst = true.
                // For example, a ModuleSection for a slot type the ship lacks returns 0 and does
                // not take the first position.
                if (rowCount > 0) {
                    titleRows.add(rowIndex)
                    rowIndex += rowCount
                }
            }

            addSection(TacticalModeSection(rowIndex, titleRows.isEmpty(), fit))
            addSection(SubsystemsSection(rowIndex, titleRows.isEmpty(), fit))
            for (slotType in ModuleSlotType.entries)
                addSection(ModuleSection(rowIndex, titleRows.isEmpty(), fit, slotType))
            addSection(DroneSection(rowIndex, titleRows.isEmpty(), fit))
            addSection(ImplantSection(rowIndex, titleRows.isEmpty(), fit))
            addSection(BoosterSection(rowIndex, titleRows.isEmpty(), fit))
            addSection(CargoSection(rowIndex, titleRows.isEmpty(), fit))
            addSection(RemoteEffectsSection(rowIndex, titleRows.isEmpty(), fit, friendly = true))
            addSection(RemoteEffectsSection(rowIndex, titleRows.isEmpty(), fit, friendly = false))

            // Every row except the titles can be selected. For example, a title at 0 with three
            // rows and a title at 4 with two rows leave rowIndex at 7 and titles {0, 4}, so rows
            // 1, 2, 3, 5 and 6 are selectable.
            selectionModel.selectableRows = (0 until rowIndex) - titleRows.toSet()
        }
    }
}
