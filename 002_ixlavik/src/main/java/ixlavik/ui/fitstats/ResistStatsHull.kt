/*
 * Fills one grid row with the fit's hull resists.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class ResistStatsHull(
    private val defenses: Fit.Defenses
) {

    @Composable
    operator fun invoke(row: GridScope.GridRowScope) {
        // Hull values come from the structure entry.
        row.ResistsRow(
            label = "Hull",
            defense = defenses.structure
        )
    }
}
