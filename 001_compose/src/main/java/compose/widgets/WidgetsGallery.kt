/*
 * Builds a desktop demo window with a sidebar list of widget pages and, to its right, the content
 * of whichever page is selected. WidgetsGallery holds the page list and one single-item selection
 * model. The sidebar list and the content area both read that model, so moving the selection by
 * mouse or keys swaps which page lambda is composed. Each page function sets up sample data and
 * state for one widget: a dropdown, editable text, a record grid, a number tree, a suggestion
 * field, tooltips, segmented buttons, tabs and a function graph. main opens a 900 by 600 dp window
 * and composes the gallery.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.singleWindowApplication
import compose.input.onMousePress
import compose.utils.TooltipHost
import compose.utils.TooltipHostProperties
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.utils.focusWhenClicked
import compose.utils.tooltip
import kotlin.math.sin
import kotlin.math.tan

@Composable
private fun DropdownBoxPage() {
    // Ten labels, "Item 1" through "Item 10", since the range is inclusive at both ends; the list
    // is not remembered, so it is rebuilt on each recomposition of this page.
    val items = (1..10).map { "Item $it" }

    DropdownField(
        items,
        modifier = Modifier.width(200.dp),
    )
}

@Composable
private fun EditableTextPage() {
    // Only the starting text is passed, with no callback, so this page neither keeps nor observes
    // the edited value.
    EditableText(text = "Hello, World")
}

@Composable
private fun SimpleGridPage() {
    // Remembered so the list survives recomposition, and being a snapshot state list, composables
    // reading it recompose when it changes. It holds twelve entries: ten ranked records plus two
    // placeholder entries sitting between positions 6 and 7.
    val data = remember {
        mutableStateListOf(
            Billionaire(
                position = 1,
                name = "Jeff Bezos",
                netWorthBillions = 177,
                age = 57,
                nationality = "United States",
                wealthSource = "Amazon"
            ),
            Billionaire(
                position = 2,
                name = "Elon Musk",
                netWorthBillions = 151,
                age = 49,
                nationality = "United States",
                wealthSource = "Tesla, SpaceX"
            ),
            Billionaire(
                position = 3,
                name = "Bernard Arnault",
                netWorthBillions = 150,
                age = 72,
                nationality = "France",
                wealthSource = "LVMH"
            ),
            Billionaire(
                position = 4,
                name = "Bill Gates",
                netWorthBillions = 124,
                age = 65,
                nationality = "United States",
                wealthSource = "Microsoft"
            ),
            Billionaire(
                position = 5,
                name = "Mark Zuckerberg",
                netWorthBillions = 97,
                age = 36,
                nationality = "United States",
                wealthSource = "Meta Platforms"
            ),
            Billionaire(
                position = 6,
                name = "Warren Buffett",
                netWorthBillions = 96,
                age = 90,
                nationality = "United States",
                wealthSource = "Berkshire Hathaway"
            ),
            Billionaire.placeholder,
            Billionaire.placeholder,
            Billionaire(
                position = 7,
                name = "Larry Ellison",
                netWorthBillions = 93,
                age = 76,
                nationality = "United States",
                wealthSource = "Oracle Corporation"
            ),
            Billionaire(
                position = 8,
                name = "Larry Page",
                netWorthBillions = 91,
                age = 48,
                nationality = "United States",
                wealthSource = "Alphabet Inc."
            ),
            Billionaire(
                position = 9,
                name = "Sergey Brin",
                netWorthBillions = 89,
                age = 47,
                nationality = "United States",
                wealthSource = "Alphabet Inc."
            ),
            Billionaire(
                position = 10,
                name = "Mukesh Ambani",
                netWorthBillions = 84,
                age = 63,
                nationality = "India",
                wealthSource = "Reliance Industries"
            )
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Created from data, this one selection model is handed to both SimpleGrid and the key
        // handler, so clicks and arrow keys act on the same selected row.
        val rowSelectionModel = rememberSingleItemSelectionModel<Billionaire>(data)
        // One width per column index 0 to 5; the last is Dp.Unspecified, so that column gets no
        // fixed width. Header and body share this list so their columns line up.
        val columnWidths: List<Dp> =
            listOf(40.dp, 140.dp, 60.dp, 100.dp, 120.dp, Dp.Unspecified)
        // Numeric columns (rank, age, net worth) align to the end and text columns to the start,
        // matching the TextAlign each cell uses in BillionaireRow.
        val columnAlignment: List<Alignment> = listOf(
            Alignment.CenterEnd,
            Alignment.CenterStart,
            Alignment.CenterEnd,
            Alignment.CenterEnd,
            Alignment.CenterStart,
            Alignment.CenterStart
        )
        // The header sits outside the scrolling box, so it stays put while the rows scroll beneath
        // it; IntrinsicSize.Min sizes the row to its cells' minimum intrinsic height.
        SimpleGridHeaderRow(
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .background(Color.White),
            columnWidths = columnWidths,
            cellModifier = Modifier.padding(6.dp),
            columnAlignments = { columnAlignment[it] }
        ) {
            // Cell indices must stay within 0 to 5, the range covered by columnWidths and
            // columnAlignment.
            cell(0) { Text("#") }
            cell(1) { Text("Name") }
            cell(2) { Text("Age") }
            cell(3) { Text("Net Worth") }
            cell(4) { Text("Nationality") }
            cell(5) { Text("Source of Wealth") }
        }

        // scrollState used below comes from the VerticallyScrollableBox receiver scope.
        VerticallyScrollableBox {
            // The focus and key modifiers come before verticalScroll in the chain, and the same
            // cellModifier and alignment lambda as the header keep cells in step with their
            // titles.
            SimpleGrid(
                columnWidths = columnWidths,
                selectionModel = rowSelectionModel,
                modifier = Modifier
                    .focusWhenClicked()
                    .moveSelectionWithKeys(rowSelectionModel)
                    .verticalScroll(scrollState),
                cellModifier = Modifier.padding(6.dp),
                columnAlignments = { columnAlignment[it] }
            ) {
                // Rows are keyed by list index, so the two placeholder entries still occupy
                // separate rows, at indices 6 and 7.
                for ((index, billionaire) in data.withIndex()) {
                    row(index) {
                        BillionaireRow(billionaire)
                    }
                }
            }
        }
    }
}

@Composable
private fun GridScope.GridRowScope.BillionaireRow(billionaire: Billionaire) {
    // Local helper so each cell's Text fills the cell width; without fillMaxWidth the Text would
    // wrap its content and textAlign would have no spare room to act in.
    @Composable
    fun item(
        text: String,
        textAlign: TextAlign
    ) = Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = textAlign
    )

    // Cell indices here must follow the header's column order, 0 to 5.
    cell(0) {
        item(billionaire.position.toString(), TextAlign.End)
    }
    cell(1) {
        item(billionaire.name, TextAlign.Start)
    }
    cell(2) {
        item(billionaire.age.toString(), TextAlign.End)
    }
    cell(3) {
        // The first dollar sign is literal because it is followed by another one, so a value of
        // 177 renders as "$177B".
        item("$${billionaire.netWorthBillions}B", TextAlign.End)
    }
    cell(4) {
        item(billionaire.nationality, TextAlign.Start)
    }
    cell(5) {
        item(billionaire.wealthSource, TextAlign.Start)
    }
}

@Composable
private fun TreeListPage() {
    // Gives TreeListDemo the scroll scope it needs for verticalScroll.
    VerticallyScrollableBox {
        TreeListDemo()
    }
}

@Composable
private fun TreeListitem(
    state: TreeListState<Int, Int>,
    node: TreeListNode<Int, Int>,
    value: Int,
    level: Int,
    isExpanded: Boolean = false
) {
    // Pressing anywhere on the row selects this node; bringIntoViewWhenSelectedWithMargins sits
    // before the padding in the chain.
    Row(
        Modifier
            .onMousePress { state.setSelectedNode(node) }
            .fillMaxWidth()
            .bringIntoViewWhenSelectedWithMargins()
            .padding(8.dp)
            .padding(start = 20.dp * level + if (node is TreeListNode.Leaf) 20.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only inner nodes get an arrow, and its own press handler toggles expansion, separate
        // from the row's select handler.
        if (node is TreeListNode.Inner) {
            Icon(
                imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Default.KeyboardArrowRight,
                contentDescription = if (isExpanded) "Expanded" else "Collapsed",
                modifier = Modifier.onMousePress { state.toggleExpanded(node) }
            )
        }
        Text(value.toString())
    }
}

@Composable
private fun VerticallyScrollableBoxScope.TreeListDemo() {
    // A node's parent is the one whose value is a tenth of its own: 1 is the parent of 11, 11 of 111.
    val state = remember { TreeListState<Int, Int> { it.value / 10 == value } }
    // The same remembered state is shared by the tree, every row's press handlers and both key
    // modifiers.
    TreeList(
        state = state,
        topLevelNodes = remember { (1..5).map { TreeListNode.Inner(it) } },
        childrenOf = { value ->
            (value * 10 + 1..value * 10 + 3).map { if (value < 10) TreeListNode.Inner(it) else TreeListNode.Leaf(it) }
        },
        innerContent = { node, level, isExpanded -> TreeListitem(state, node, node.value, level, isExpanded) },
        leafContent = { node, level -> TreeListitem(state, node, node.value, level) },
        modifier = Modifier
            .focusWhenClicked()
            .moveSelectionWithKeys(state)
            .expandCollapseWithKeys(state)
            .verticalScroll(scrollState)
    )
}

@Composable
private fun AutoSuggestTextFieldPage() {
    AutoSuggestTextField(
        autoSuggest = { text ->
            if (text.isBlank()) {
                emptyList()
            } else {
                // Matching is by prefix and is case-sensitive, so "ap" does not match "Apple".
                // Blank input returns an empty list.
                WORDS.filter { it.startsWith(text) }
            }
        },
        itemToString = { it },
        modifier = Modifier.width(200.dp),
        suggestedItemContent = { suggestion, _ -> Text(suggestion) },
        textFieldProvider = { value, onValueChange, modifier ->
            TextField(value = value, onValueChange = onValueChange, modifier = modifier)
        }
    )
}

@Composable
private fun EasyTooltipsPage() {
    // TooltipHost gets a decorator that wraps each tooltip's content, and the host's content uses
    // the tooltip modifier with a plain string.
    TooltipHost(
        TooltipHostProperties(
            tooltipDecorator = { content -> TooltipDecorator(content) }
        )
    ) {
        Text("Hover here", Modifier.tooltip("Tooltip"))
    }
}

@Composable
private fun TooltipDecorator(content: @Composable () -> Unit) {
    // Modifier order decides what draws over what. The outer 6 dp padding lies outside the shadow,
    // shadow with clip false leaves drawing unclipped, then come a hairline border, white fill and
    // a clip, and finally 8 dp horizontal padding inside a fixed 24 dp height.
    Box(
        modifier = Modifier
            .padding(6.dp)
            .shadow(
                elevation = 6.dp,
                shape = RectangleShape,
                clip = false
            )
            .border(width = Dp.Hairline, color = Color.Black)
            .background(Color.White)
            .clip(RectangleShape)
            .padding(horizontal = 8.dp)
            .height(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Provides a new TextStyle with only a 12 sp font size, replacing the inherited style for
        // content that reads LocalTextStyle, such as Text's default.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(
                fontSize = 12.sp
            )
        ) {
            content()
        }
    }
}

@Composable
private fun TextTooltip(text: String) {
    // Wraps plain text in the same decorator used by the tooltip host.
    TooltipDecorator {
        Text(text)
    }
}

@Composable
private fun SegmentedButtonsPage() {
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(24.dp)
    ) {
        // Each group keeps its own remembered index starting at 1, and its onButtonSelected writes
        // the choice back; without that write the highlighted button would never change.
        var selectedIndex1 by remember { mutableIntStateOf(1) }
        // Rounding only the top corners, then all corners, then only the bottom corners gives the
        // three groups different outlines.
        val shape1 = RoundedCornerShape(
            topStart = 8.dp,
            topEnd = 8.dp
        )
        SegmentedButtons(selectedButton = selectedIndex1, shape = shape1, onButtonSelected = { selectedIndex1 = it }) {
            button { Text("First") }
            button { Text("Second") }
            button { Text("Third") }
        }
        var selectedIndex2 by remember { mutableIntStateOf(1) }
        val shape2 = RoundedCornerShape(8.dp)
        SegmentedButtons(selectedButton = selectedIndex2, shape = shape2, onButtonSelected = { selectedIndex2 = it }) {
            button { Text("First") }
            button { Text("Second") }
            button { Text("Third") }
        }
        var selectedIndex3 by remember { mutableIntStateOf(1) }
        val shape3 = RoundedCornerShape(
            bottomEnd = 8.dp,
            bottomStart = 8.dp
        )
        SegmentedButtons(selectedButton = selectedIndex3, shape = shape3, onButtonSelected = { selectedIndex3 = it }) {
            button { Text("First") }
            button { Text("Second") }
            button { Text("Third") }
        }
    }
}

@Composable
private fun TabbedPanePage() {
    // Turning off minimum interactive size enforcement stops Material components inside the tabs
    // from being padded up to the minimum touch target size.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentEnforcement provides false
    ) {
        TabbedPane()
    }
}

@Composable
private fun LineGraphPage() {
    // Copies the defaults and only replaces the axis label and hover readout formatters with plain
    // toString.
    val graphProperties =
        DefaultGraphProperties.copy(
            xLabelFormatter = { it.toString() },
            yLabelFormatter = { it.toString() },
            hoverLineProperties =
                DefaultGraphProperties.hoverLineProperties.copy(
                    xFormatter = { it.toString() },
                    yFormatter = { it.toString() }
                )
        )
    // Tangent shoots past the -5 to 5 y range near odd multiples of pi over 2, while the x range
    // of 0 to 20 spans about 3.2 sine periods, since 20 divided by 2 pi is roughly 3.18.
    val lines = listOf(
        GraphLine("Sine", { sin(it) }, valueFormatter = { it.toString() }),
        GraphLine("Tangent", { tan(it) }, valueFormatter = { it.toString() })
    )
    FunctionLineGraph(
        modifier = Modifier.fillMaxSize(),
        xRange = 0.0..20.0,
        yRange = -5.0..5.0,
        properties = graphProperties,
        lines = lines
    )
}

/**
 * Pairs a sidebar label with the composable shown when that label is selected.
 */
private data class Page(
    val name: String,
    val content: @Composable () -> Unit
)

@Composable
internal fun WidgetsGallery() {
    Row(
        modifier = Modifier.fillMaxSize()
    ) {
        // Sidebar order and content lookup both use positions in this list, so reordering it moves
        // labels and content together.
        val pages = listOf(
            Page("Dropdown box") { DropdownBoxPage() },
            Page("Editable Text") { EditableTextPage() },
            Page("Grid") { SimpleGridPage() },
            Page("TreeList") { TreeListPage() },
            Page("AutoSuggestTextField") { AutoSuggestTextFieldPage() },
            Page("EasyTooltips") { EasyTooltipsPage() },
            Page("SegmentedButtons") { SegmentedButtonsPage() },
            Page("TabbedBox") { TabbedPanePage() },
            Page("Function Graph") { LineGraphPage() },
        )
        // Starts on pages.lastIndex, which is 8 here, so the gallery opens on the Function Graph
        // page.
        val selection = rememberSingleItemSelectionModel(pages, pages.lastIndex)

        Surface(
            modifier = Modifier
                .width(200.dp)
                .fillMaxHeight(),
            elevation = 2.dp
        ) {
            // This list state is given to LazyColumnExt and, through a bound function reference,
            // to the key handler, so both see the same scroll position.
            val listState = rememberLazyListState()
            LazyColumnExt(
                modifier = Modifier
                    .fillMaxSize()
                    .focusWhenClicked()
                    .moveSelectionWithKeys(selection, listState::itemsInPage),
                state = listState,
                selectionModel = selection
            ) {
                // One Text item per page, emitted in list order, so item positions match indices
                // into pages.
                for (page in pages) {
                    item {
                        Text(page.name)
                    }
                }
            }
        }

        // weight(1f) gives this area all the width left over after the 200 dp sidebar.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier.align(Alignment.TopCenter),
                contentAlignment = Alignment.TopStart
            ) {
                // Looks up the selected page by index and composes its content, so a selection
                // change swaps the page shown.
                pages[selection.selectedIndex!!].content()
            }
        }
    }
}

/**
 * Opens a single 900 by 600 dp window whose content is the gallery.
 */
private fun main() = singleWindowApplication(
    state = WindowState(
        width = 900.dp,
        height = 600.dp
    ),
    title = "Compose Widgets Gallery"
) {
    WidgetsGallery()
}
