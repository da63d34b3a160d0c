/*
 * Renders one subsystem slot row. invoke looks up the subsystem for its kind, builds switch
 * actions bound to the fit and undo-redo queue, and draws SubsystemRow inside the grid scope.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import compose.widgets.GridScope

import eve.data.SubsystemType
import eve.data.utils.ValueByEnum

import ixlavik.fitting.Fit
import ixlavik.fitting.Subsystem

/**
 * The content of a grid row showing the subsystem of the given kind.
 */
class SubsystemSectionSlotRowContent(
	private val scope: GridScope,
	private val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem?>,
	private val subsystemKind: SubsystemType.Kind,
	private val outerChanged: Int,
	private val fit: Fit,
	private val undoRedoQueue: FitEditorUndoRedoQueue,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// The !! throws if the map holds null for this kind, so this row must only be built for
		// kinds that have a subsystem.
		val subsystem = subsystemByKind[subsystemKind]!!
		// Keyed on fit and undoRedoQueue, so the actions are rebuilt only when either one changes,
		// not on every recomposition.
		val actions = remember(fit, undoRedoQueue) {
			SubsystemActions(SubsystemSwitchAction(fit, undoRedoQueue))
		}
		with(scope) { SubsystemRow(subsystem, actions) }
	}
}
