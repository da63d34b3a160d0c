package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp


/**
 * A text, with an optional tooltip, shown in a fit-editor cell.
 */
class TextAndTooltip(
    val text: String,
    val tooltip: (@Composable () -> Unit)? = null
)


/**
 * A value and what it is, one line of a [ValueWithDescriptionTable].
 */
data class ValueWithDescription(
    val value: String,
    val description: String
)


/**
 * Two columns: the values, end-aligned and emphasized, then their descriptions.
 */
@Composable
fun ValueWithDescriptionTable(
    items: Array<out ValueWithDescription>,
    modifier: Modifier = Modifier
) {
    /**
     * Max intrinsic width makes the row as wide as its widest value plus its widest description,
     * not the full available width.
     */
    Row(modifier.width(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The column takes the width of its widest value, so fillMaxWidth and TextAlign.End
        // right-align every value to one edge.
        Column(Modifier.width(IntrinsicSize.Max)) {
            // An empty array gives two empty columns.
            for (item in items)
                Text(item.value, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.padding(vertical = 1.dp).fillMaxWidth())
        }
        Column {
            for (item in items)
                // The vertical padding matches the values, so the nth description lines up with
                // the nth value as long as each text fits on one line.
                Text(item.description, modifier = Modifier.padding(vertical = 1.dp))
        }
    }
}

