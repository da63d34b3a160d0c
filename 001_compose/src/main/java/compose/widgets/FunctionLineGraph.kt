/*
 * Draws sampled functions on a plot with a labeled grid and a pointer-driven hover readout. Three
 * full-size spacers share one graphics layer: horizontal grid lines, vertical grid lines, and the
 * lines themselves, all inset by the same label margins. Each line's per-density style function is
 * resolved once, then shared by its DrawLineModifier and by the hover overlay. DrawLineModifier
 * walks the sampling range in fixed pixel steps and starts a new path whenever the style changes.
 * gridLinePositions chooses a grid step from the range's order of magnitude so that grid lines
 * stay at least a minimum distance apart.
 */
package compose.widgets

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.sequences.emptySequence
import kotlin.sequences.sequence

/**
 * A function line graph in a cartesian coordinates.
 * In order to use it to approximate continuous functions, the points should be densely sampled.
 */
@Composable
fun FunctionLineGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    properties: GraphProperties = DefaultGraphProperties,
    lines: List<GraphLine>,
) {
    val density = LocalDensity.current
    // Recomputed only when density or the line list changes; hoverLine receives the same map, so
    // dots are styled by the same functions as the lines.
    val styleAtXByLine: Map<GraphLine, (Double, Double) -> LineStyle?>  = remember(density, lines) { lines.associateWith { it.lineStyleAtPoint(density) } }
    // One drawWithCache modifier is chained per line, so later lines in the list paint over
    // earlier ones.
    var drawLineModifier: Modifier = Modifier;
    for (line in lines) {
        // The map was built from this same list, so the lookup cannot miss.
        val styleAtX = styleAtXByLine[line]!!
        drawLineModifier = drawLineModifier.then(remember(line, xRange, yRange, styleAtX) {
            DrawLineModifier(xRange, yRange, line, styleAtX)
        })
    }

    // Children paint in order, so the hover overlay, as the last child, sits above the grid and
    // the lines.
    Box(modifier) {
        Box(Modifier
            .fillMaxSize()
            .graphicsLayer()
        ) {
            // Horizontal lines keep the left label column so y labels can sit in it; their top and
            // bottom insets match the plot spacer, so y pixels line up.
            Spacer(Modifier
                .fillMaxSize()
                .padding(top = HoverXLabelAreaHeight, bottom = XAxisLabelsWidth)
                .drawHorizontalLines(yRange, properties))
            // Vertical lines run down into the bottom strip, leaving room for x labels beneath the
            // plot area.
            Spacer(Modifier
                .fillMaxSize()
                .padding(start = YAxisLabelsWidth, top = HoverXLabelAreaHeight)
                .drawVerticalLines(xRange, properties))
            // The plot area uses both grids' insets; clipping hides path parts that leave the
            // canvas.
            Spacer(Modifier
                .fillMaxSize()
                .padding(
                    start = YAxisLabelsWidth,
                    top = HoverXLabelAreaHeight,
                    bottom = XAxisLabelsWidth
                )
                .clipToBounds()
                .then(drawLineModifier))
        }
        // The overlay uses the same insets as the plot, so a pointer x maps to the same function x
        // as the drawn lines.
        Box(Modifier.fillMaxSize())
        {
            Spacer(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = YAxisLabelsWidth,
                        top = HoverXLabelAreaHeight,
                        bottom = XAxisLabelsWidth
                    )
                    .hoverLine(xRange, yRange, properties, lines, styleAtXByLine)
            )
        }
    }
}

fun DrawLineModifier(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    line: GraphLine,
    styleAtX: (x: Double, dxPx: Double) -> LineStyle?,
): Modifier =
    Modifier.drawWithCache {
        // Built inside the cache block, so it is recreated only when size or the captured
        // arguments change.
        val helpers = DrawHelpers(xRange, yRange, line, size)
        // This line can draw only inside a range
        val samplingRange = line.samplingRange ?: xRange
        // [0, x_U]
        val samplingPxStart = max(0.0, helpers.functionXToPx(samplingRange.start))
        // [x_L, width]
        val samplingPxEnd = min(helpers.size.width.toDouble(), helpers.functionXToPx(samplingRange.endInclusive))
        val samplingStepPx = line.samplingStepPx
        val samplingStepX = helpers.xPxToFunction(samplingStepPx)

        // When the sampling range lies wholly outside the canvas, for example starting past the
        // right edge, nothing is drawn.
        if (samplingPxStart > samplingPxEnd) {
            return@drawWithCache onDrawBehind(FunctionLineGraphEmptyLineDrawer)
        }

        val paths = mutableListOf<Path>()
        // Parallel to paths: styles[i] belongs to paths[i], and the entry may be null.
        val styles = mutableListOf<LineStyle?>()

        var currentPath = Path().also { paths.add(it) }
        // The first segment starts at samplingPxStart. The style is queried with the x step in
        // function units, so a style can depend on sampling density.
        val startPx = samplingPxStart.toFloat()
        var currentStyle = styleAtX(helpers.xPxToFunction(startPx), samplingStepX)
        currentPath.run {
            styles.add(currentStyle)
            reset()
            moveTo(startPx, helpers.functionPx(startPx))
        }
        // Each pass draws a segment to x, then checks the style at the next sample. With a 2px
        // step from 0, the segment runs to 2, then the style at 4 is checked. On a change, the new
        // path starts at (2, y(2)), so segments join without a gap. The last sample can fall up to
        // one step short of samplingPxEnd.
        var x = startPx + samplingStepPx
        while (x <= samplingPxEnd) {
            val y = helpers.functionPx(x)
            currentPath.lineTo(x, y)
            x += samplingStepPx
            val style = styleAtX(helpers.xPxToFunction(x), samplingStepX)
            if (style != currentStyle) {
                currentPath = Path().also { paths.add(it) }
                currentStyle = style
                styles.add(currentStyle)
                currentPath.moveTo(x - samplingStepPx, y)
            }
        }
        // The drawer receives both lists; both hold one entry per path.
        onDrawBehind(FunctionLineGraphLinePathsDrawer(paths, styles))
    }

/**
 * The style is built once per density, and the returned function ignores x and the step.
 */
internal inline fun FixedLineStyle(crossinline lineStyle: (Density) -> LineStyle): (Density) -> (Double, Double) -> LineStyle = { density ->
    val fixedLineStyle = lineStyle(density)
    FunctionLineGraphDensityFixedLineStyleAtPoint(fixedLineStyle)
}

private val DefaultLineStyle : LineStyle = LineStyle(Color.Blue, Stroke(1f))

/**
 * Uses the LineStyle overload, so the same style applies at every density.
 */
internal val DefaultLineStyleAtPoint = FixedLineStyle(DefaultLineStyle)

/**
 * Density is ignored; every call yields a function returning this one style.
 */
fun FixedLineStyle(lineStyle: LineStyle): (Density) -> (Double, Double) -> LineStyle = { FunctionLineGraphFixedLineStyleAtPoint(lineStyle) }

private fun CacheDrawScope.gridLinePositions(
    range: ClosedFloatingPointRange<Double>,
    canvasSize: Float,
    minDistance: Dp,
    invertedAxis: Boolean
): Sequence<Pair<Float, Double>> {
    // Pixels per function unit.
    val rangeSize = range.size
    val factor = canvasSize / rangeSize
    // Example: range 0..250 on 500px with 50px minimum gives factor 2 and stepScale round(2.398)-1
    // = 1, so step is 10. The multipliers 1 and 2 give 20px and 40px, which are too close.
    // Multiplier 3 gives 60px, so the step is 30 and lines fall at 0, 60, …, 480px.
    val stepScale: Int = log10(rangeSize).roundToInt() - 1
    val step = 10.0.pow(stepScale)
    val actualStep = (1..10).firstOrNull { step * it * factor >= minDistance.toPx() }?.let { it * step }
        ?: (10 * step)
    val actualStepPx = (actualStep * factor).toFloat()
    // A zero pixel step would make the loop below never advance.
    if (actualStepPx == 0.0f) return emptySequence()
    // Kotlin's % takes the sign of the dividend. For a start of -25 and a step of 30, rem is -25,
    // so stepEpsilon becomes 5 and the first line lands at -25+25 = 0. For a start of 7, the first
    // line lands at 30.
    val rem = range.start % actualStep
    val stepEpsilon = if (rem == 0.0 || sign(rem) == sign(actualStep)) {
        rem
    } else {
        actualStep + rem
    }
    val actualStart = if (stepEpsilon == 0.0) {
        range.start
    } else {
        range.start + (actualStep - stepEpsilon)
    }
    val actualStartPx = (actualStart - range.start) * factor
    return sequence {
        var value = actualStart
        // On an inverted axis, pixels count up from the bottom, as canvas y grows downward.
        var valuePx = (if (invertedAxis) canvasSize - actualStartPx else actualStartPx).toFloat()
        val rangePx = IntRange(0, canvasSize.roundToInt())
        // The sequence is lazy and is recomputed on each iteration. It stops once the rounded
        // pixel leaves 0..canvasSize, so a line exactly on either edge is still yielded.
        while (valuePx.roundToInt() in rangePx) {
            yield(valuePx to value)
            valuePx += if (invertedAxis) -actualStepPx else actualStepPx
            value += actualStep
        }
    }
}

@Composable
private fun Modifier.drawHorizontalLines(
    range: ClosedFloatingPointRange<Double>,
    props: GraphProperties
): Modifier {
    // Text measurer with a cache of 10 layouts.
    val tm = rememberTextMeasurer(10)
    // The remembered block keeps the same lambda while range, props and measurer are unchanged;
    // drawWithCache still rebuilds it when size changes.
    return drawWithCache(remember(range, props, tm) {
        {
            val positions = gridLinePositions(
                range,
                size.height,
                props.horizontalLinesMinDistance,
                true
            )
            // The offset is rounded to whole pixels once per cache build.
            val yLabelOffset = props.yLabelOffset.roundToPx()

            onDrawBehind(
                FunctionLineGraphHorizontalLinesDrawer(
                    positions,
                    props,
                    tm,
                    yLabelOffset
                )
            )
        }
    })
}

@Composable
private fun Modifier.drawVerticalLines(
    range: ClosedFloatingPointRange<Double>,
    props: GraphProperties
): Modifier {
    // Same pattern as drawHorizontalLines, but along the width with a non-inverted axis.
    val tm = rememberTextMeasurer(10)
    return drawWithCache(remember(range, props, tm) {
        {
            val positions = gridLinePositions(
                range,
                size.width,
                props.verticalLinesMinDistance,
                false
            )
            val xLabelOffset = props.xLabelOffset.roundToPx()

            onDrawBehind(
                FunctionLineGraphVerticalLinesDrawer(
                    positions,
                    props,
                    tm,
                    xLabelOffset
                )
            )
        }
    })
}

@Composable
private fun Modifier.hoverLine(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    properties: GraphProperties = DefaultGraphProperties,
    lines: List<GraphLine>,
    styleAtXByLine: Map<GraphLine, (Double, Double) -> LineStyle?>
): Modifier {
    val tm = rememberTextMeasurer(10)
    // The x pixel under the pointer, or null when nothing is hovered; the pointer handler writes
    // it.
    val selectedX = remember { mutableStateOf<Float?>(null) }
    val gesture: suspend PointerInputScope.() -> Unit =
        remember { { awaitEachGesture { with(FunctionLineGraphHoverPointerHandler(selectedX)) { invoke() } } } }
    return pointerInput(Unit, gesture)
        .drawBehind {
            // When a shadow color is set, labels get a 1px down-right shadow; otherwise they use a
            // plain span.
            val shadowStyle =
                properties.hoverLineProperties.textShadowColor?.let {
                    SpanStyle(shadow = Shadow(it, Offset(1f, 1f)))
                } ?: SpanStyle()
            // selectedX is read in the draw phase, so a pointer move triggers a redraw here.
            selectedX.value?.let { x ->
                val helpers = DrawHelpers(xRange, yRange, line = null, size = size)
                val xFunction = helpers.xPxToFunction(x)
                val xFormatted = properties.hoverLineProperties.xFormatter(xFunction)
                val xText = tm.measure(xFormatted)
                // The x label is centered on the pointer and raised 1.2 text heights above the
                // plot, into the top inset strip.
                drawText(
                    xText,
                    properties.hoverLineProperties.color,
                    Offset(x - xText.size.width / 2, -1.2f * xText.size.height)
                )
                drawLine(
                    color = properties.hoverLineProperties.color,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = properties.hoverLineProperties.width.toPx()
                )
                for (line in lines) {
                    val styleAtX = styleAtXByLine[line]!!
                    // Step 0 is passed since no sampling happens here; a line with no style at
                    // this x gets no dot or label.
                    val style = styleAtX(xFunction, 0.0) ?: continue
                    val helpers = DrawHelpers(xRange, yRange, line = line, size = size)
                    val samplingRange = line.samplingRange ?: xRange
                    // Skips lines outside their own sampling range, matching where
                    // DrawLineModifier draws.
                    if (helpers.xPxToFunction(x) !in samplingRange) continue
                    val y = helpers.functionPx(x)
                    // The pixel y is converted back to function units for the label text.
                    val yF = helpers.yPxToFunction(y)
                    drawCircle(
                        style.brush,
                        properties.hoverLineProperties.circleRadius.toPx(),
                        Offset(x, y)
                    )
                    val labelText = tm.measure(
                        AnnotatedString(
                            text = properties.hoverLineProperties.yFormatter(yF),
                            spanStyle = shadowStyle,
                        )
                    )
                    // Places the label up and to the right of the dot, spaced by a fifth of the
                    // text height.
                    val offset = labelText.size.height / 5
                    drawText(
                        labelText,
                        style.brush,
                        topLeft = Offset(x + offset, y - labelText.size.height - offset)
                    )
                }
            }
        }
}

internal val ClosedFloatingPointRange<Double>.size
    get() = endInclusive - start

/**
 * These insets are shared by the grids, the plot and the overlay; XAxisLabelsWidth is applied as a
 * bottom height.
 */
private val YAxisLabelsWidth = 80.dp
private val XAxisLabelsWidth = 20.dp
private val HoverXLabelAreaHeight = 20.dp

/**
 * Grid lines in 20% black with black labels; the hover uses a hairline, 4dp dots and white text
 * shadows.
 */
val DefaultGraphProperties = GraphProperties(
    Color.Black.copy(alpha = 0.2f),
    Color.Black,
    xLabelOffset = 4.dp,
    yLabelOffset = 4.dp,
    verticalLinesMinDistance = 50.dp,
    horizontalLinesMinDistance = 80.dp,
    xLabelFormatter = FunctionLineGraphDefaultXLabelFormatter,
    yLabelFormatter = FunctionLineGraphDefaultYLabelFormatter,
    hoverLineProperties = GraphHoverLineProperties(
        Dp.Hairline,
        Color.Black,
        circleRadius = 4.dp,
        xFormatter = FunctionLineGraphDefaultHoverXFormatter,
        yFormatter = FunctionLineGraphDefaultHoverYFormatter,
        textShadowColor = Color.White,
    )
)
