/*
 * Gives a subsystem's slot label as its short name, calling shortName with true.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import eve.data.SubsystemType

import ixlavik.ui.shortName

internal object SubsystemSlotNameContent : @Composable (SubsystemType) -> String {
	@Composable
	override fun invoke(subsystem: SubsystemType) =
		subsystem.shortName(true)
}
