/*
 * Builds a two-line value-and-description table for one defense layer: its damage reduction, then
 * its raw hitpoints.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import eve.data.asHitPoints
import eve.data.asResistFactor
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable

internal class ResistsRowDescriptions(
    private val resistFactor: Double,
    private val defense: Fit.Defense,
    private val hp: Double,
) {

    @Composable
    operator fun invoke() {
        ValueWithDescriptionTable(
            arrayOf(
                ValueWithDescription(
                    value = resistFactor.asResistFactor(),
                    description = "${defense.name.lowercase()} damage reduction"
                ),
                ValueWithDescription(
                    value = hp.asHitPoints(withUnits = false),
                    description = "raw hitpoints"
                )
            )
        )
    }
}
