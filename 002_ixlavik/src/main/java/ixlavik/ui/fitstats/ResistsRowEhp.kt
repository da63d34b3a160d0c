/*
 * Draws an effective-hitpoints figure as a single line of text inside one grid cell.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import eve.data.asHitPoints
import ixlavik.ui.IxlavikTheme

internal class ResistsRowEhp(
    private val ehp: Double,
    private val cell: GridScope.GridCellScope
) {

    @Composable
    operator fun invoke() {
        Text(
            text = ehp.asHitPoints(true, false),
            modifier = cell.align(
                modifier = Modifier.padding(start = IxlavikTheme.spacing.xsmall),
                alignment = Alignment.CenterStart
            ),
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1
        )
    }
}
