/*
 * Renders generic dropdown selectors in a plain Material style and an exposed-menu style. Each
 * style has an item-based overload that finds the selected item's index and delegates to an
 * index-based overload. The index-based overload keeps the open/closed flag in local state and
 * draws the menu. Choosing a row passes its index and item to onItemSelected and closes the menu.
 * The chosen value is not stored here, so the caller must pass the new selection back in for the
 * displayed text to change.
 */
package compose.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

/**
 * Vertical padding of 8dp sets the height of the closed field around the selected text.
 */
private val SelectedDropdownItemPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

/**
 * Menu rows get horizontal padding only, so no vertical padding is added around each row's text.
 */
internal val DropdownItemPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)

/**
 * The default selectedItem calls items.first(), which throws NoSuchElementException when the list
 * is empty.
 */
@Composable
fun <T> DropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.small,
) {
    // indexOf matches by equals and returns the first hit, so for ["a", "b", "a"] with "a"
    // selected, index 0 is passed on.
    val selectedIndex = items.indexOf(selectedItem)
    if (selectedIndex == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }

    // Keyed on onItemSelected, so the wrapper keeps the same identity across recompositions until
    // the callback changes. A null callback becomes a no-op.
    val onSelectedIndexChanges: (Int, T) -> Unit = remember(onItemSelected) {
        { index, item ->
            onItemSelected?.invoke(index, item)
        }
    }

    DropdownField(
        items,
        selectedIndex,
        onSelectedIndexChanges,
        itemToString,
        modifier,
        shape,
    )
}

/**
 * selectedIndex must lie in 0 until items.size, or items[selectedIndex] throws
 * IndexOutOfBoundsException.
 */
@Composable
fun <T> DropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.small,
) {
    var expanded by remember { mutableStateOf(false) }
    // Holds the displayed text's last laid-out size in pixels, which is used to set the menu
    // width.
    var size by remember {
        mutableStateOf(Size.Zero)
    }

    Box(modifier) {
        Surface(
            shape = shape,
            color = MaterialTheme.colors.primary,
        ) {
            // onGloballyPositioned sits before padding in the chain, so the measured width
            // includes the 12dp side padding. Clicking the text opens the menu.
            Text(
                itemToString(items[selectedIndex]),
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned(remember {
                        { size = it.size.toSize() }
                    })
                    .clickable(onClick = remember {
                        { expanded = true }
                    })
                    .padding(SelectedDropdownItemPadding),
                color = MaterialTheme.colors.onPrimary,
            )
        }

        // The pixel width is converted to dp through the current density; for example, 720px at
        // density 3 gives a 240dp menu, matching the field.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = remember {
                { expanded = false }
            },
            modifier = Modifier.width(with(LocalDensity.current) { size.width.toDp() }),
        ) {
            // Each row reports its own position and item, then closes the menu.
            items.forEachIndexed { i, s ->
                DropdownMenuItem(
                    onClick = {
                        onItemSelected?.invoke(i, items[i])
                        expanded = false
                    },
                    contentPadding = DropdownItemPadding,
                ) {
                    Text(
                        remember(s, itemToString) {
                            // Computed again when the item at this slot or itemToString changes.
                            itemToString(s)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Applies the same lookup, empty-list and missing-item rules as the plain item-based overload,
 * then delegates.
 */
@ExperimentalMaterialApi
@Composable
fun <T> ExposedDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    selectedItemContent: @Composable (text: String, isExpanded: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val selectedIndex = items.indexOf(selectedItem)
    if (selectedIndex == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }

    val onSelectedIndexChanges: (Int, T) -> Unit = remember(onItemSelected) {
        { index, item ->
            onItemSelected?.invoke(index, item)
        }
    }

    ExposedDropdownField(
        items = items,
        selectedIndex = selectedIndex,
        onItemSelected = onSelectedIndexChanges,
        itemToString = itemToString,
        selectedItemContent = selectedItemContent,
        modifier = modifier,
    )
}

/**
 * Shares the index-range precondition of the plain index-based overload.
 */
@ExperimentalMaterialApi
@Composable
fun <T> ExposedDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    selectedItemContent: @Composable (text: String, isExpanded: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }

    // The box flips expanded through onExpandedChange when the anchor is tapped.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = remember {
            { expanded = it }
        },
        modifier = modifier,
    ) {
        // The caller draws the anchor and gets the expanded flag, for example to rotate an arrow.
        selectedItemContent(
            itemToString(items[selectedIndex]),
            expanded,
        )

        // exposedDropdownSize sizes the menu to the box's anchor, replacing the manual measurement
        // used in the plain variant.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = remember {
                { expanded = false }
            },
            modifier = Modifier.exposedDropdownSize()
        ) {
            items.forEachIndexed { i, s ->
                DropdownMenuItem(
                    onClick = remember(onItemSelected, items) {
                        {
                            onItemSelected?.invoke(i, items[i])
                            expanded = false
                        }
                    }
                ) {
                    Text(
                        remember(s, itemToString) {
                            // Computed again when the item at this position or itemToString changes.
                            itemToString(s)
                        }
                    )
                }
            }
        }
    }
}
