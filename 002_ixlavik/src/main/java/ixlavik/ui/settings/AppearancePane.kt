/*
 * Shows an appearance settings pane with a color theme dropdown and a UI scale selector, stacked
 * in one padded column. A theme pick is written to IxlavikContext.settings.colorThemeStyle as soon
 * as it is chosen. The scale is held as editable text in remembered state, which the spinner and
 * text field share. That text reaches settings.uiScaleFactorPct only through applyScaleFactor,
 * which stores it as a whole percent. The spinner model counts in percent and turns values back
 * into text with toDisplayedScaleFactor.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp

import compose.widgets.DropdownField

import eve.data.toDecimalWithPrecisionAtMost

import kotlin.math.roundToInt

import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.DiscreteRangeSpinnerModel
import ixlavik.ui.widgets.Spinner

/**
 * The order of this list is the order of the dropdown entries.
 */
private val ColorThemeStyles = listOf(
    ColorThemeStyle.System,
    ColorThemeStyle.Light,
    ColorThemeStyle.Dark)

@Composable
fun AppearancePane() {

    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xlarge),
        horizontalAlignment = Alignment.Start
    ) {
        ColorThemeStyleSelector()
        UiScaleSelector()
    }
}

@Composable
private fun ColorThemeStyleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Color Theme", style = IxlavikTheme.textStyles.caption)

        // The dropdown shows whatever the setting currently holds; the index argument of
        // onItemSelected is ignored.
        DropdownField(
            items = ColorThemeStyles,
            selectedItem = IxlavikContext.settings.colorThemeStyle,
            onItemSelected = { _, style -> IxlavikContext.settings.colorThemeStyle = style },
            itemToString = { style ->
                when (style) {
                    ColorThemeStyle.System -> "System Style"
                    ColorThemeStyle.Light -> "Light"
                    ColorThemeStyle.Dark -> "Dark"
                }
            },
            modifier = Modifier.width(200.dp)
        )
    }
}

// The text is valid when it parses to a scale factor between 0.5 and 3
internal fun isScaleFactorTextValid(scaleFactorText: MutableState<String>): Boolean {
    // Both bounds are inclusive: "0.5" and "3" pass, "0.49" fails, and text that does not parse,
    // such as an empty field, fails.
    val scale = scaleFactorText.value.toFloatOrNull() ?: return false
    return 0.5f <= scale && scale <= 3f
}

// Applies the scale factor of the text (Apply button, Enter in the field); invalid text is ignored
internal fun applyScaleFactor(scaleFactorText: MutableState<String>) {
    if (isScaleFactorTextValid(scaleFactorText)) {
        // The toFloat call cannot fail because isScaleFactorTextValid has just accepted the same
        // text; the check keeps a click that races a text edit from applying invalid input.
        val scaleFactor = scaleFactorText.value.toFloat()
        // Settings keep the scale as whole percent, so 1.25 becomes 125 and 0.5 becomes 50.
        val scaleFactorPct = (scaleFactor * 100).roundToInt()
        IxlavikContext.settings.uiScaleFactorPct = scaleFactorPct
    }
}

@Composable
private fun UiScaleSelector() {

    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The text is seeded once from the stored percent, so 150 shows as 1.5; later changes
            // to the setting made elsewhere do not reset what the user is editing.
            val scaleFactorText = remember { mutableStateOf(IxlavikContext.settings.uiScaleFactorPct.toDisplayedScaleFactor()) }
            val model = remember {
                // Spinner steps are in whole percent, 50 to 300 by 10, matching the 0.5 to 3 range
                // that isScaleFactorTextValid accepts; text that does not parse maps to null.
                DiscreteRangeSpinnerModel(50..300, 10,
                    Int::plus,
                    Int::minus,
                    mapToValue = {
                        toFloatOrNull()?.times(100)?.roundToInt()
                   },
                    mapToText = Int::toDisplayedScaleFactor
                )
            }
            // Typing or stepping only replaces the remembered text, and the stored setting stays
            // unchanged until Apply.
            Spinner(
                value = scaleFactorText.value,
                onTextChanged = { scaleFactorText.value = it },
                textFieldProvider = UiScaleTextFieldProvider(rowScope = this, scaleFactorText = scaleFactorText),
                model = model

            )

            // Enabled is re-evaluated from the current text on each recomposition, so invalid text
            // greys the button out.
            IxlavikTheme.RaisedButtonWithText(
                text = "Apply",
                modifier = Modifier.alignBy(LastBaseline),
                enabled = isScaleFactorTextValid(scaleFactorText),
                onClick = { applyScaleFactor(scaleFactorText) }
            )
        }

        Text(
            text = "The UI will be scaled by this factor.\n" +
                   "Valid values are between 0.5x and 3x.",
            style = IxlavikTheme.textStyles.detailedText())
    }
}

// Converts a percentage into the scale factor text shown to the user
private fun Int.toDisplayedScaleFactor(): String =
    (this / 100.0).toDecimalWithPrecisionAtMost(2)
