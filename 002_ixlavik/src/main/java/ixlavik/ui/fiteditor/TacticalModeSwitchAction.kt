package ixlavik.ui.fiteditor

import eve.data.TacticalModeType
import ixlavik.fitting.Fit

/**
 * Switches the fit's tactical mode, through the undo/redo queue; the flag asks for the carousel animation.
 */
internal class TacticalModeSwitchAction(
	private val fit: Fit,
	private val undoRedoQueue: FitEditorUndoRedoQueue,
) : (TacticalModeType, Boolean) -> Unit {
	override fun invoke(mode: TacticalModeType, triggerCarouselAnimation: Boolean) {
		// When setTacticalModeAction returns null, nothing is performed and nothing is queued for
		// undo.
		setTacticalModeAction(fit, mode)?.let {
			// The action gets the animation flag first, then is performed and appended to the undo
			// history.
			undoRedoQueue.performAndAppend(it.withCarouselAnimation(triggerCarouselAnimation))
		}
	}
}
