/*
 * Fills one grid row with the fit's shield resists.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class ResistStatsShield(
    private val defenses: Fit.Defenses
) {

    /**
     * Same call shape as the armor and hull rows.
     */
    @Composable
    operator fun invoke(row: GridScope.GridRowScope) {
        row.ResistsRow(
            label = "Shield",
            defense = defenses.shield
        )
    }
}
