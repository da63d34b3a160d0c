/*
 * Describes how the market lists one kind of item in a grid. Each kind gives its header texts,
 * column widths and alignments, an order for its items, and the cells of a row. The first two
 * columns are always the icon and the name, and the kind's value columns follow them. The
 * companion holds each kind as a Kind instance, built from its value column names, one shared
 * value column width, a comparator and a cells lambda.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import ixlavik.ui.IxlavikTheme

/**
 * A kind of items listed together in the market: the columns of its list (the icon, the name, then
 * the kind's own values), the order of the items, and how a row shows an item.
 */
sealed class EveItemKind<T : EveItemType>(
    valueColumnNames: List<String>,
    valueColumnWidth: Dp,
    private val comparator: Comparator<in T>,
    private val cells: @Composable GridScope.GridRowScope.(T) -> Unit,
) {

    /** The header's texts, null for no header; a null entry is a column without a title. */
    val columnNames: List<String?>? = if (valueColumnNames.isEmpty()) null else listOf(null, null) + valueColumnNames

    /**
     * There is one width per column: icon size plus small spacing, then Dp.Unspecified for the
     * name, then valueColumnWidth for each value column. For example, ship has two widths followed
     * by three columns of 50.dp.
     */
    val columnWidths: List<Dp> =
        listOf(IxlavikTheme.sizes.marketTreeItemIconSize + IxlavikTheme.spacing.small, Dp.Unspecified) +
            valueColumnNames.map { valueColumnWidth }

    /**
     * Value columns are aligned to the end and the icon and name to the start; the list has one
     * entry per column, as columnWidths does.
     */
    val columnAlignments: List<Alignment> =
        listOf(Alignment.CenterStart, Alignment.CenterStart) + valueColumnNames.map { Alignment.CenterEnd }

    /**
     * The unchecked cast holds only if this comparator is used on items of type T; comparing other
     * item types would fail inside the comparator.
     */
    @Suppress("UNCHECKED_CAST")
    fun itemComparator(eveData: EveData): Comparator<EveItemType> = comparator as Comparator<EveItemType>

    /**
     * itemType must be a T. The cast itself is unchecked, so a wrong type fails only where the
     * cells use it.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun ItemRow(scope: GridScope.GridRowScope, itemType: EveItemType) = scope.cells(itemType as T)

    /**
     * This is the concrete subclass every companion kind is built from.
     */
    private class Kind<T : EveItemType>(
        valueColumnNames: List<String>,
        valueColumnWidth: Dp,
        comparator: Comparator<in T>,
        cells: @Composable GridScope.GridRowScope.(T) -> Unit,
    ) : EveItemKind<T>(valueColumnNames, valueColumnWidth, comparator, cells)

    companion object {

        // This is the fallback order, and it is used alone by most kinds.
        private val byName = compareBy<EveItemType> { it.name }

        // For example, rig gives the header [null, null, "Calibration"] and the widths [icon,
        // Unspecified, 90.dp].
        val rig: EveItemKind<ModuleType> = Kind(listOf("Calibration"), 90.dp, byName) { RigItemRow(it) }

        val module: EveItemKind<ModuleType> = Kind(listOf("Power", "CPU"), 70.dp, byName) { ModuleItemRow(it) }

        val ship: EveItemKind<ShipType> = Kind(listOf("High", "Med", "Low"), 50.dp, byName) { ShipItemCells(it) }

        val drone: EveItemKind<EveItemType> = Kind(emptyList(), 0.dp, byName) { DefaultItemCells(it) }

        // Charges are ordered by volume first, and charges of equal volume are ordered by name.
        val capBoosterCharge: EveItemKind<ChargeType> =
            Kind(listOf("Volume"), 70.dp, compareBy<ChargeType> { it.volume }.then(byName)) { CapBoosterChargeItemRow(it) }

        val filaments: EveItemKind<EveItemType> = Kind(emptyList(), 0.dp, byName) { DefaultItemCells(it) }

        // Implants are ordered by LEARNING_IMPLANTS_COMPARATOR first, with ties broken by name.
        val attributeEnhancer: EveItemKind<ImplantType> =
            Kind(listOf("Bonus"), 60.dp, LEARNING_IMPLANTS_COMPARATOR.then(byName)) { AttributeEnhancingImplant(it) }

        val other: EveItemKind<EveItemType> = Kind(emptyList(), 0.dp, byName) { DefaultItemCells(it) }
    }
}
