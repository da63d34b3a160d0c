package ixlavik.ui.fiteditor

import eve.data.SubsystemType
import ixlavik.fitting.Fit

/**
 * Sets the subsystem of the type's kind, through the undo/redo queue; the flag asks for the carousel animation.
 */
internal class SubsystemSwitchAction(
	private val fit: Fit,
	private val undoRedoQueue: FitEditorUndoRedoQueue,
) : (SubsystemType, Boolean) -> Unit {
	override fun invoke(subsystemType: SubsystemType, triggerCarouselAnimation: Boolean) {
		// When setSubsystemAction returns null, nothing is performed and nothing enters the undo
		// history.
		setSubsystemAction(fit, subsystemType)?.let {
			// The flag is attached before appending, so the queued action carries it.
			undoRedoQueue.performAndAppend(it.withCarouselAnimation(triggerCarouselAnimation))
		}
	}
}
