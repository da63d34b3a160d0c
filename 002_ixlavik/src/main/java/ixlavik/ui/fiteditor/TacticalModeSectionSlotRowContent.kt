/*
 * Renders one tactical mode row in the grid. It wraps a mode switch action for TacticalModeRow,
 * remembered until the fit or queue changes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import compose.widgets.GridScope

import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode

/**
 * The content of a grid row showing the given tactical mode.
 */
class TacticalModeSectionSlotRowContent(
	private val scope: GridScope,
	private val tacticalMode: TacticalMode,
	private val outerChanged: Int,
	private val fit: Fit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// Read from the composition local rather than passed in, so it is whichever queue the
		// nearest enclosing provider supplies.
		val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
		val actions = remember(fit, undoRedoQueue) {
			TacticalModeActions(TacticalModeSwitchAction(fit, undoRedoQueue))
		}
		with(scope) { TacticalModeRow(tacticalMode, actions) }
	}
}
