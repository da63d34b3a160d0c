/*
 * Builds tappable rows that flip a boolean, with an indicator at the start and the caller's
 * content after it. The text helpers wrap the two row helpers, and both row helpers feed
 * CheckedRow. The row helpers differ only in the indicator they draw: a bare checkmark or a theme
 * checkbox. No checked state is held here. Callers pass either a value plus a callback, or a
 * MutableState whose setter becomes the callback, so each tap goes to the caller and the row
 * redraws from the new value.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import compose.utils.ProvideEnabledLocalContentAlpha
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme

@Composable
fun CheckmarkedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = CheckmarkedRow(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
) {
    TextNearCheck(text = text)
}

/**
 * The second destructuring component of a MutableState is its setter, so a tap writes the new
 * value straight into checkedState. The row then recomposes because it reads checkedState.value.
 */
@Composable
@Suppress("NAME_SHADOWING")
fun CheckmarkedText(
    text: String,
    checkedState: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = CheckmarkedRow(
    checked = checkedState.value,
    onCheckedChange = checkedState.component2(),
    modifier = modifier,
    enabled = enabled,
) {
    TextNearCheck(text = text)
}

@Composable
fun CheckboxedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = CheckboxedRow(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
) {
    TextNearCheck(text = text)
}

/**
 * Wired the same way as the MutableState overload of CheckmarkedText, but with the checkbox as the
 * indicator.
 */
@Composable
@Suppress("NAME_SHADOWING")
fun CheckboxedText(
    text: String,
    checkedState: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = CheckboxedRow(
    checked = checkedState.value,
    onCheckedChange = checkedState.component2(),
    modifier = modifier,
    enabled = enabled,
) {
    TextNearCheck(text = text)
}

/**
 * Keeps each label to a single line and cuts long text with an ellipsis, so a long label cannot
 * make the row taller.
 */
@Composable
private fun TextNearCheck(
    text: String,
) = Text(
    text = text,
    modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall),
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
)

@Composable
fun CheckmarkedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = CheckedRow(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
    check = { Checkmark(checked = it) },
    content = content,
)

/**
 * The checkbox gets no change handler of its own, so clicks reach only the row's toggleable.
 * Passing enabled on lets the checkbox show the same enabled state as the row.
 */
@Composable
fun CheckboxedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = CheckedRow(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
    check = { IxlavikTheme.Checkbox(checked = it, onCheckedChange = null, enabled = enabled) },
    content = content,
)

/**
 * Reserves a text-sized slot even when unchecked, so toggling never shifts the content beside it.
 * For example, with a 16sp font and font scale 1, the slot is 16dp square plus the small padding
 * on each side.
 */
@Composable
fun Checkmark(checked: Boolean) {
    // Size the checkmark to match the current text's font size
    val textSize = with(LocalDensity.current) { LocalTextStyle.current.fontSize.toDp() }
    Box(
        modifier = Modifier
            .padding(IxlavikTheme.spacing.xxxsmall)
            .size(textSize)
    ) {
        if (checked) {
            Icon(
                imageVector = IxlavikTheme.iconStyle.Check,
                contentDescription = "Check mark",
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun CheckedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier,
    check: @Composable RowScope.(checked: Boolean) -> Unit,
    content: @Composable RowScope.() -> Unit,
) = ProvideEnabledLocalContentAlpha(enabled = enabled) {
    // toggleable comes before padding in the chain, so the whole row, padding included, is the tap
    // target. It reports the negated checked value to onCheckedChange and ignores taps when
    // enabled is false.
    Row(
        modifier = modifier
            .toggleable(
                value = checked,
                onValueChange = onCheckedChange,
                enabled = enabled,
            )
            .padding(
                start = IxlavikTheme.spacing.xxxsmall,
                end = IxlavikTheme.spacing.xsmall,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator is composed first so it sits at the start of the row, followed by the
        // caller's content.
        check(checked)
        content()
    }
}
