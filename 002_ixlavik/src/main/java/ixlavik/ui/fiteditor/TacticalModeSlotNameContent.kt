/*
 * Labels a tactical mode slot with the mode's shortName, called with no arguments.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import eve.data.TacticalModeType

import ixlavik.ui.shortName

internal object TacticalModeSlotNameContent : @Composable (TacticalModeType) -> String {
	@Composable
	override fun invoke(mode: TacticalModeType) = mode.shortName()
}
