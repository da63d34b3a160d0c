/*
 * Fills one grid row with the fit's armor resists.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class ResistStatsArmor(
    private val defenses: Fit.Defenses
) {

    /**
     * Invoked like a function on a row; ResistsRow does all layout.
     */
    @Composable
    operator fun invoke(row: GridScope.GridRowScope) {
        row.ResistsRow(
            label = "Armor",
            defense = defenses.armor
        )
    }
}
