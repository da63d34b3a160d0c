/*
 * Draws edge shadows inside a Box that deepen as content scrolls away from its top or bottom, for
 * both ScrollState and LazyListState. Each state-specific overload turns the scroll position into
 * a Dp elevation inside derivedStateOf, then passes it to an elevation-only overload. That
 * overload draws a 1dp strip just outside the Box edge and clips away everything except the shadow
 * falling inward. The callers must run in BoxScope, since the overlays use matchParentSize and
 * align.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

// how much smaller shadows should be compared to the actual scroll offset
// meaning the bigger the coefficient, the longer it takes for a shadow to reach its full elevation
// for example, a coefficient of 10 means that for every 10 px scrolled a new dp of shadow elevation
// will be displayed
private const val ShadowScrollCoefficient = 3

// the shadow elevation never exceeds this many dp
private const val MaximumElevationDp = 3

/**
 * Integer division truncates before converting to dp: at density 2, 10 px gives 10/3 = 3 px, which
 * is 1.5 dp. At that density, any offset from 18 px up clamps to 3 dp, and a negative offset
 * clamps to 0 dp.
 */
private fun scrollOffsetToShadowElevation(scrollOffset: Int, density: Density): Dp {
    return with(density) {
        (scrollOffset / ShadowScrollCoefficient).toDp()
    }.coerceIn(0.dp..MaximumElevationDp.dp)
}

@Composable
fun BoxScope.ScrollShadow(
    scrollState: ScrollState,
    top: Boolean = false,
    bottom: Boolean = false,
) {
    // The two flags are independent, so both, one or neither shadow can be drawn.
    if (top)
        TopScrollShadow(scrollState)

    if (bottom)
        BottomScrollShadow(scrollState)
}

@Composable
fun BoxScope.ScrollShadow(
    listState: LazyListState,
    top: Boolean = false,
    bottom: Boolean = false,
) {
    if (top)
        TopScrollShadow(listState)

    if (bottom)
        BottomScrollShadow(listState)
}

@Composable
fun BoxScope.TopScrollShadow(scrollState: ScrollState) {
    val density = LocalDensity.current
    // derivedStateOf recomposes only when the computed elevation changes, not on every scrolled
    // pixel. Keying on the state and density rebuilds it when either changes.
    val elevation by remember(scrollState, density) {
        derivedStateOf {
            scrollOffsetToShadowElevation(scrollState.value, density)
        }
    }
    TopScrollShadow(elevation)
}

@Composable
fun BoxScope.BottomScrollShadow(scrollState: ScrollState) {
    val density = LocalDensity.current
    val elevation by remember(scrollState, density) {
        derivedStateOf {
            // This is the distance left to the end; at the end, value equals maxValue, so the
            // shadow fades to zero.
            scrollOffsetToShadowElevation(scrollState.maxValue - scrollState.value, density)
        }
    }
    BottomScrollShadow(elevation)
}

@Composable
fun BoxScope.TopScrollShadow(listState: LazyListState) {
    val density = LocalDensity.current
    val elevation by remember(listState, density) {
        derivedStateOf {
            // A lazy list only reports the offset within its first visible item, and that offset
            // restarts at zero once the first item scrolls past. Forcing full elevation here keeps
            // the shadow from shrinking again.
            if (listState.firstVisibleItemIndex > 0) {
                MaximumElevationDp.dp
            } else {
                scrollOffsetToShadowElevation(listState.firstVisibleItemScrollOffset, density)
            }
        }
    }
    TopScrollShadow(elevation)
}

@Composable
fun BoxScope.BottomScrollShadow(listState: LazyListState) {
    val density = LocalDensity.current
    val elevation by remember(listState, density) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo

            val info = layoutInfo.visibleItemsInfo.lastOrNull()
            // With no visible items, for example an empty list, no shadow is drawn.
            if (info == null) {
                0.dp
            } else {
                // If the last visible item is not the final item, more content lies below.
                if (info.index < layoutInfo.totalItemsCount - 1) {
                    MaximumElevationDp.dp
                } else {
                    // This is how far the last item's bottom edge extends past the viewport:
                    // offset 900 plus size 200, minus height 1000, leaves 100 px hidden.
                    scrollOffsetToShadowElevation(
                        (info.offset + info.size - layoutInfo.viewportSize.height),
                        density
                    )
                }
            }
        }
    }
    BottomScrollShadow(elevation)
}

@Composable
fun BoxScope.TopScrollShadow(elevation: Dp) {
    // The overlay fills the parent, and zIndex puts it above sibling content so the shadow draws
    // over it.
    Box(
        Modifier
            .matchParentSize()
            .zIndex(Float.MAX_VALUE)
    ) {
        // The strip sits just above the top edge, and its clip keeps only the area below it, so
        // only the inward-falling part of the shadow shows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp) // any number here, just gonna ignore it anyways
                .offset(y = (-1).dp) // move it up out of bounds :)
                .clip(OpenBottomShape) // render only the bottom part
                .shadow(elevation)
        )
    }
}

@Composable
fun BoxScope.BottomScrollShadow(elevation: Dp) {
    Box(
        Modifier
            .matchParentSize()
            .zIndex(5f)
    ) {
        // shadow is drawn upside down so it falls upwards from the bottom edge
        val graphicsLayer: GraphicsLayerScope.() -> Unit = remember(elevation) {
            {
                // toPx works here because GraphicsLayerScope is itself a Density.
                shadowElevation = elevation.toPx()
                shape = shape
                clip = clip
                ambientShadowColor = Color.Black
                spotShadowColor = Color.Black

                // A half-turn flips the shadow so it falls upward from the bottom edge into the
                // content.
                rotationZ = 180f
            }
        }

        // The strip sits just below the bottom edge, and OpenTopShape keeps only the area above
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .height(1.dp)
                .offset(y = 1.dp)
                .clip(OpenTopShape)
                .graphicsLayer(graphicsLayer)
        )
    }
}

/**
 * Covers everything from the bottom of the bounds downward, with Float.MAX_VALUE making it
 * effectively unbounded.
 */
private val OpenBottomShape = GenericShape { size, _ ->
    moveTo(size.width, size.height)
    lineTo(size.width, Float.MAX_VALUE)
    lineTo(0f, Float.MAX_VALUE)
    lineTo(0f, size.height)
}

/**
 * Mirrors OpenBottomShape, covering everything from the top of the bounds upward.
 */
private val OpenTopShape = GenericShape { size, _ ->
    moveTo(0f, 0f)
    lineTo(0f, -Float.MAX_VALUE)
    lineTo(size.width, -Float.MAX_VALUE)
    lineTo(size.width, 0f)
}
