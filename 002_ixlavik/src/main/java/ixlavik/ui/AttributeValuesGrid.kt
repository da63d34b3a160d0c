package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import eve.data.Attribute
import eve.data.EveItemType
import eve.data.rawAttributeValueToStringWithUnits
import ixlavik.fitting.EveItem

/**
 * Lays out one row per attribute, in list order, with the attribute name in column 0, its base
 * value in column 1 and, when an item is given, the item's current value in column 2.
 */
@Composable
internal fun GridScope.AttributeValuesGrid(
    attributes: List<Attribute<*>>,
    item: EveItem<*>?,
    itemType: EveItemType,
) {
    // The row index sets both the row's position and its alternating background shade.
    attributes.forEachIndexed { rowIndex, attribute ->
        row(
            rowIndex,
            Modifier.background(IxlavikTheme.colors.alternatingRowBackground(rowIndex)).then(defaultRowModifier),
        ) {
            cell(0) {
                Text(attribute.displayName() + " ", modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The item type's base value, followed by the item's own value when an item is given
            cell(1) {
                Text(rawAttributeValueToStringWithUnits(itemType.attributeValues.getDoubleValue(attribute), attribute) + "\n", modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            if (item != null) {
                cell(2) {
                    // When the item has no property for this attribute, the cell is left empty.
                    item.propertyOrNull(attribute)?.doubleValue?.let {
                        Text(rawAttributeValueToStringWithUnits(it, attribute) + "\n", modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}
