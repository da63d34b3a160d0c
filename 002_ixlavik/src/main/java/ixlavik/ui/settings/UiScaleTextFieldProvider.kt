/*
 * Supplies the text field that a spinner widget wraps to edit the UI scale factor. The spinner
 * passes in the shown value, its change callback and its arrow buttons. Error highlighting and the
 * Enter action both read the shared scaleFactorText state rather than the value argument.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.rememberAppendSuffixTransformation

import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SpinnerTextFieldProvider

class UiScaleTextFieldProvider(
    private val rowScope: RowScope,
    private val scaleFactorText: MutableState<String>,
) : SpinnerTextFieldProvider {
    @Composable
    override fun textField(value: String, onValueChange: (String) -> Unit, arrows: @Composable () -> Unit) {
        IxlavikTheme.OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = with(rowScope) { Modifier.width(120.dp).alignBy(LastBaseline) }
                .onKeyShortcut(KeyShortcut.anyEnter(), false, true) { applyScaleFactor(scaleFactorText) },
            label = { Text("UI Scale") },
            visualTransformation = rememberAppendSuffixTransformation { "\u202fx" },
            trailingIcon = arrows,
            isError = !isScaleFactorTextValid(scaleFactorText),
            singleLine = true,
        )
    }
}
