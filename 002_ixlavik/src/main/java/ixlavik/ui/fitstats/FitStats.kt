/*
 * Lays out a fit's stats as a scrollable column of titled panels, each a heading followed by its
 * content, here resists and then targeting. ResistStats builds a grid whose header row and layer
 * rows share one set of column widths and cell indices: 0 for the label, 1 to 4 for the damage
 * types, 5 for EHP. ResistsRow fills one such row from a Fit.Defense. StatsTable is a separate
 * layout: it deals stats into rows of equal-width columns.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable

/**
 * The stats of [fit], in titled panels.
 */
@Composable
fun FitStats(fit: Fit, modifier: Modifier) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(IxlavikTheme.spacing.small)
    ) {
        StatsPanel("Resists") { ResistStats(fit) }
        StatsPanel("Targeting") { TargetingStats(fit) }
    }
}

@Composable
private fun StatsPanel(title: String, content: @Composable () -> Unit) {
    Text(title, style = IxlavikTheme.textStyles.mediumHeading, modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xsmall))
    content()
}

/**
 * One width per grid column, in the order label, EM, thermal, kinetic, explosive, EHP; the EHP
 * column's width is left unspecified.
 */
private val ResistsColumnWidths = listOf(56.dp, 56.dp, 56.dp, 56.dp, 60.dp, Dp.Unspecified)

/**
 * The resists of the fit's shield, armor and hull, and their effective hitpoints.
 */
@Composable
fun ResistStats(fit: Fit) {
    SimpleGrid(columnWidths = ResistsColumnWidths) {
        row(0) {
            for ((index, header) in listOf("", "EM", "Thermal", "Kinetic", "Explosive", "EHP").withIndex())
                cell(index) { Text(header, style = IxlavikTheme.textStyles.caption) }
        }
        row(1) { ResistStatsShield(fit.defenses)(this) }
        row(2) { ResistStatsArmor(fit.defenses)(this) }
        row(3) { ResistStatsHull(fit.defenses)(this) }
    }
}

/**
 * The layer's label, its resists to the four damage types, and its effective hitpoints, with its damage reduction
 * and raw hitpoints in the tooltip.
 */
@Composable
fun GridScope.GridRowScope.ResistsRow(label: String, defense: Fit.Defense) {
    cell(0) { Text(label) }
    // Cell indices are offset by one because cell 0 holds the label, so four resonances land in
    // cells 1 to 4, under the damage-type headers.
    for ((index, resonance) in defense.resonances.withIndex()) {
        cell(index + 1) { Text(resonanceAsResistancePercentageWithPrecisionAtMost(resonance.value, 1)) }
    }
    cell(5) {
        // Captured here because inside the Box lambda `this` is the Box's scope, and ResistsRowEhp
        // needs the grid cell's scope.
        val cellScope = this
        Box(Modifier.tooltip(content = { ResistsRowDescriptions(defense.resistFactor, defense, defense.hp.value)() })) {
            ResistsRowEhp(defense.ehp, cellScope)()
        }
    }
}

/**
 * A stat: its caption, its value and, in the tooltip, the values that describe it.
 */
class Stat(
    val name: String,
    val value: String,
    val descriptions: List<ValueWithDescription> = emptyList(),
)

/**
 * The [stats], [numberOfColumns] to a row, each its name over its value.
 */
@Composable
fun StatsTable(numberOfColumns: Int, stats: Array<Stat>) {
    Column {
        // Rows are filled in order, e.g. 5 stats with 3 columns give a row of 3 and then a row of
        // 2.
        for (rowStats in stats.toList().chunked(numberOfColumns)) {
            Row(Modifier.fillMaxWidth().padding(vertical = IxlavikTheme.spacing.xxsmall)) {
                for (stat in rowStats) {
                    Column(
                        Modifier
                            .weight(1f)
                            .tooltip(content = if (stat.descriptions.isEmpty()) null else {
                                { ValueWithDescriptionTable(stat.descriptions.toTypedArray()) }
                            })
                    ) {
                        Text(stat.name, style = IxlavikTheme.textStyles.caption)
                        Text(stat.value)
                    }
                }
                // Pads a short last row with empty boxes of the same weight, so a row of 2 out of
                // 3 columns keeps each stat at one third of the width, aligned with the full rows
                // above.
                repeat(numberOfColumns - rowStats.size) {
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}
