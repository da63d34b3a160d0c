/*
 * Builds radio-button rows for Compose. RadioButtonRow puts the themed radio button ahead of
 * caller-supplied content in one selectable row, and RadioButtonWithText fills that content with a
 * single line of text. The caller holds the selection state, and the row and the button both
 * receive the same selected flag, enabled flag and click callback.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.utils.ProvideEnabledLocalContentAlpha
import ixlavik.ui.RadioButton
import ixlavik.ui.IxlavikTheme

@Composable
fun RadioButtonRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Wraps the whole row, so the content alpha it provides depends on enabled for both the button
    // and the content.
    ProvideEnabledLocalContentAlpha(enabled = enabled) {
        Row(
            modifier = modifier
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(
                    start = IxlavikTheme.spacing.xxxsmall,
                    end = IxlavikTheme.spacing.xsmall,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IxlavikTheme.RadioButton(
                selected = selected,
                onClick = onClick,
                enabled = enabled,
            )
            content()
        }
    }
}

@Composable
fun RadioButtonWithText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    RadioButtonRow(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
    ) {
        TextNearRadioButton(text = text)
    }
}

@Composable
private fun TextNearRadioButton(
    text: String,
) {
    // Limited to one line and cut off with an ellipsis, so a long label cannot make the row
    // taller.
    Text(
        text = text,
        modifier = Modifier
            .padding(vertical = IxlavikTheme.spacing.xxsmall),
        style = LocalTextStyle.current,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
