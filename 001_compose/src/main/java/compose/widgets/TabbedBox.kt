/*
 * Draws a row of segmented buttons above a bordered box that shows one page at a time. The content
 * lambda registers tab and page pairs through TabbedBoxScope, and these are stored in two parallel
 * lists, so button i selects page i. The caller holds the selection: it passes selectedPage in and
 * gets the clicked index back through onPageSelected.
 */
package compose.widgets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TabbedBox(
    selectedPage: Int?,
    onPageSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    boxModifier: Modifier = Modifier,
    buttonsAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    buttonsShape: RoundedCornerShape,
    border: BorderStroke? = ButtonDefaults.outlinedBorder,
    selectedBackground: Color = MaterialTheme.colors.secondary,
    content: TabbedBoxScope.() -> Unit,
) {
    // Always yields the newest onPageSelected, so a changed callback reaches the buttons without
    // re-collecting the tabs.
    val currentOnPageSelected by rememberUpdatedState(onPageSelected)
    // Collects the tabs and pages declared by content
    val (tabs, pages) = remember(content) {
        // page() appends to both lists in the same call, which keeps tabs[i] and pages[i] paired
        // in declaration order.
        val scope = object : TabbedBoxScope {
            val tabs = ArrayList<@Composable (selected: Boolean) -> Unit>()
            val pages = ArrayList<@Composable BoxScope.() -> Unit>()
            override fun page(
                tabContent: @Composable (selected: Boolean) -> Unit,
                pageContent: @Composable BoxScope.() -> Unit
            ) {
                tabs += tabContent
                pages += pageContent
            }
        }
        // content runs here, outside composition, and runs again only when a different content
        // instance is passed, because content is the remember key.
        content.invoke(scope)
        scope.tabs to scope.pages
    }
    Column(modifier) {
        SegmentedButtons(
            selectedButton = selectedPage,
            onButtonSelected = currentOnPageSelected,
            modifier = Modifier.align(buttonsAlignment),
            shape = buttonsShape,
            border = border,
            selectedBackground = selectedBackground,
        ) {
            for (tabContent in tabs) {
                button(tabContent)
            }
        }
        // The 1 dp upward offset lets the box's top edge overlap the bottom edge of the buttons.
        Box(
            modifier = Modifier
                .offset(y = -1.dp)
                .background(selectedBackground)
                .then(if (border == null) Modifier else Modifier.border(border))
                .then(boxModifier)
        ) {
            // A null selection leaves the box empty, while an index outside 0 until pages.size
            // throws IndexOutOfBoundsException.
            if (selectedPage != null) {
                pages[selectedPage].invoke(this)
            }
        }
    }
}
