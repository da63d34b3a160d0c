package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.AutoSuggestTextField
import compose.widgets.DefaultGraphProperties
import compose.widgets.FunctionLineGraph
import compose.widgets.GraphLine
import compose.widgets.GridScope
import compose.widgets.LineStyle
import compose.widgets.SimpleGrid
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.tooltip
import kotlinx.coroutines.launch

/**
 * What a graph draws a line for, in its own color.
 */
sealed interface GraphSource {
    val name: String
    val color: Color
    /**
     * Built once for a Density, then called with a point's coordinates to get the style there.
     */
    val lineStyle: Density.() -> (Double, Double) -> LineStyle?
}

/**
 * What the lock time graph draws: a fit or a made-up one with just a scan resolution.
 */
sealed interface Locker : GraphSource {
    val scanResolution: Double

    class Virtual(override val color: Color, override val scanResolution: Double) : Locker {
        override val name: String
            get() = "Virtual Fit"
        override val lineStyle = fixedLineStyle(color)
    }
}

/**
 * A saved fit chosen to be drawn.
 */
class GraphFit(val fitHandle: FitHandle, val fit: Fit, override val color: Color) : Locker {
    override val name: String
        get() = fitHandle.name
    override val lineStyle = fixedLineStyle(color)
    override val scanResolution: Double
        get() = fit.targeting.scanResolution.value
}

/** The same solid line at every point. */
private fun fixedLineStyle(color: Color): Density.() -> (Double, Double) -> LineStyle? = fixedLineStyle@{
    // The stroke is worked out in pixels once per density and shared by every point.
    val style = defaultLineStyle(this, color)
    return@fixedLineStyle { _, _ -> style }
}

fun defaultLineStyle(density: Density, color: Color): LineStyle =
    LineStyle(color, Stroke(width = with(density) { 2.dp.toPx() }))

/** The colors of the graph sources, in the order they are given; as many sources can be drawn at once. */
private val graphSourceColors = listOf(
    Color(0xFF1E88E5),
    Color(0xFFE53935),
    Color(0xFF43A047),
    Color(0xFFFB8C00),
    Color(0xFF8E24AA),
    Color(0xFF00ACC1),
    Color(0xFFD81B60),
    Color(0xFF8D6E63),
)

/**
 * The first color none of [sources] has; null when all are taken, and no more sources can be added.
 */
fun nextGraphSourceColor(sources: List<GraphSource>): Color? =
    graphSourceColors.firstOrNull { color -> sources.none { it.color == color } }

/**
 * Saves fits by id and virtual fits by scan resolution, each with its color.
 */
private val GraphSourcesSaver = listSaver<SnapshotStateList<Locker>, List<Any>>(
    save = { sources ->
        sources.map {
            // Each source is saved as [key, argb]. The restore tells them apart by the key's type,
            // so fit ids must save as Int and scan resolutions as Double.
            when (it) {
                is GraphFit -> listOf(it.fitHandle.fitId, it.color.toArgb())
                is Locker.Virtual -> listOf(it.scanResolution, it.color.toArgb())
            }
        }
    },
    restore = { saved ->
        saved.mapNotNull { (key, argb) ->
            val color = Color(argb as Int)
            // A fit whose handle or loaded fit can't be found is dropped on restore.
            if (key is Int) {
                val fitHandle = IxlavikContext.fits.handleById(key)
                val fit = fitHandle?.let { IxlavikContext.fits.loadedEngineFitOf(it) }
                if (fit == null) null else GraphFit(fitHandle, fit, color)
            } else
                Locker.Virtual(color, key as Double)
        }.toMutableStateList()
    }
)

/**
 * The sources a graph pane draws, kept while the pane is hidden; at first [initialFitHandle]'s fit, once loaded.
 */
@Composable
fun rememberSaveableListOfGraphSources(initialFitHandle: FitHandle?): SnapshotStateList<Locker> {
    val sources = rememberSaveable(saver = GraphSourcesSaver) { mutableStateListOf() }
    // Saved with the sources, so the initial fit is added only once and not again after the pane
    // comes back, even if the user removed it.
    var initialFitAdded by rememberSaveable { mutableStateOf(false) }
    if ((initialFitHandle != null) && !initialFitAdded) {
        // The fit is loaded off the composition. It goes first in the list, and is skipped if no
        // color is free, but it is still marked as added.
        LaunchedEffect(initialFitHandle) {
            val fit = IxlavikContext.fits.engineFitOf(initialFitHandle)
            nextGraphSourceColor(sources)?.let { sources.add(0, GraphFit(initialFitHandle, fit, it)) }
            initialFitAdded = true
        }
    }
    return sources
}

/**
 * A graph above the settings of what it draws.
 */
@Composable
fun GraphPaneScaffold(
    graphContent: @Composable (Modifier) -> Unit,
    settingsContent: @Composable (Modifier) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The graph takes whatever height the settings leave.
        graphContent(Modifier.fillMaxWidth().weight(1f))
        settingsContent(Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.large))
    }
}

/**
 * A pane graphing the fits the user chooses, starting with [initialFitHandle]'s; [settings] follow the list of fits.
 */
@Composable
fun FitsGraphPane(
    initialFitHandle: FitHandle?,
    settings: @Composable () -> Unit = {},
    graph: @Composable (modifier: Modifier, fits: List<GraphFit>) -> Unit,
) {
    val sources = rememberSaveableListOfGraphSources(initialFitHandle)
    // Only fits are ever added here
    val fits = sources.filterIsInstance<GraphFit>()
    GraphPaneScaffold(
        graphContent = { modifier -> graph(modifier, fits) },
        settingsContent = { modifier ->
            Row(modifier) {
                GraphSourceList(
                    title = "Fits",
                    data = fits,
                    graphSourcesList = sources,
                    gridColumnsWidths = emptyList(),
                    gridRowContent = { _, _ -> },
                    nextGraphSourceColor = nextGraphSourceColor(sources),
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(IxlavikTheme.spacing.xxlarge))
                settings()
            }
        },
    )
}

/**
 * The list of the sources a graph draws: each with its color, name, the caller's cells (from the given column index)
 * and a remove button; then a field adding a fit by name while [nextGraphSourceColor] is not null.
 */
@Composable
fun <T : GraphSource> GraphSourceList(
    title: String,
    data: List<T>,
    graphSourcesList: MutableList<in GraphFit>,
    gridColumnsWidths: List<Dp>,
    gridRowContent: @Composable GridScope.GridRowScope.(T, Int) -> Unit,
    nextGraphSourceColor: Color?,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        // The caller's cells start at index 2, after the swatch and the name, and the remove
        // button always takes the last index.
        val columnWidths = listOf(24.dp, 200.dp) + gridColumnsWidths + 40.dp
        // The grid is exactly as wide as its columns: 24 + 200 + 40 = 264 dp with no extra
        // columns.
        SimpleGrid(columnWidths = columnWidths, modifier = Modifier.width(columnWidths.fold(0.dp, Dp::plus))) {
            data.forEachIndexed { index, source ->
                key(source) {
                    row(index) {
                        cell(0) { Box(Modifier.size(12.dp).background(source.color)) }
                        cell(1) { Text(source.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        gridRowContent(source, 2)
                        cell(columnWidths.lastIndex) {
                            // `index` is the source's position in data, and it is removed at that
                            // position in graphSourcesList, so both lists must hold the same
                            // sources in the same order.
                            IconButton(
                                onClick = { graphSourcesList.removeAt(index) },
                                modifier = Modifier.semantics { contentDescription = "Remove" }.tooltip("Remove"),
                            ) {
                                Icons.Delete()
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        if (nextGraphSourceColor == null)
            Text("Max. fits reached", style = IxlavikTheme.textStyles.detailedText())
        else {
            val coroutineScope = rememberCoroutineScope()
            // A new field, emptied, after each change of the list
            key(data.size) {
                AutoSuggestTextField(
                    autoSuggest = { query ->
                        IxlavikContext.fits.filteredFitHandlesOrNull(query) ?: IxlavikContext.fits.handles
                    },
                    itemToString = FitHandle::name,
                    onSuggestionChosen = { fitHandle, _ ->
                        coroutineScope.launch {
                            // The color was chosen when this field was composed; the fit is added
                            // only once it has loaded.
                            val fit = IxlavikContext.fits.engineFitOf(fitHandle)
                            graphSourcesList.add(GraphFit(fitHandle, fit, nextGraphSourceColor))
                        }
                    },
                    modifier = Modifier.width(224.dp),
                    textFieldProvider = { value, onValueChange, fieldModifier ->
                        IxlavikTheme.OutlinedTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = fieldModifier,
                            placeholder = { Text("Add fit") },
                            singleLine = true,
                        )
                    },
                )
            }
        }
    }
}

/**
 * A line graph with the theme's colors, its axes and hover labels written by the given formatters.
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    xAxisFormatter: (Double) -> String,
    yAxisFormatter: (Double) -> String,
    lines: List<GraphLine>,
) {
    val colors = MaterialTheme.colors
    // Grid lines are onSurface at 20% alpha so they stay behind the data lines. The hover text is
    // shadowed with the surface color so it stays readable over the lines.
    FunctionLineGraph(
        modifier = modifier,
        xRange = xRange,
        yRange = yRange,
        properties = DefaultGraphProperties.copy(
            lineColor = colors.onSurface.copy(alpha = 0.2f),
            labelColor = colors.onSurface,
            xLabelFormatter = xAxisFormatter,
            yLabelFormatter = yAxisFormatter,
            hoverLineProperties = DefaultGraphProperties.hoverLineProperties.copy(
                color = colors.onSurface,
                xFormatter = xAxisFormatter,
                yFormatter = yAxisFormatter,
                textShadowColor = colors.surface,
            ),
        ),
        lines = lines,
    )
}
