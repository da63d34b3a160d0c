/*
 * Collects small Compose helpers: density conversions, rect containment, closing a dropdown menu,
 * finding the visible lazy-list item under a y position, dimming disabled content, and two
 * modifiers that scroll an element into view with margins. Both scrolling modifiers go through one
 * private builder. The builder remembers the element's measured size, a one-slot flag and a
 * callback that requests the padded rect. Each trigger modifier writes the flag and calls the
 * callback only on a false-to-true edge.
 */
package compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Rounds the pixel value to the nearest whole pixel, so 10.4 px gives 10 and 10.6 px gives 11.
 */
fun Density.roundToPx(dp: Dp): Int = dp.roundToPx()

fun Density.toDpSize(size: Size): DpSize = size.toDpSize()

/**
 * Whether [other] lies fully inside this rect.
 */
operator fun Rect.contains(other: Rect): Boolean =
    other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom

/**
 * Only the status changes; whatever is bound to this state closes on its next read.
 */
fun DropdownMenuState.close() {
    status = DropdownMenuState.Status.Closed
}

/**
 * The index of the visible item spanning [y] (in the list's viewport coordinates), or null.
 */
fun LazyListState.itemIndexAt(y: Float): Int? =
    layoutInfo.visibleItemsInfo.firstOrNull { y >= it.offset && y < it.offset + it.size }?.index

/**
 * Scrolls this element into view, with [margins] around it, each time [ModifierLocalSelected] turns true.
 */
fun Modifier.bringIntoViewWhenSelectedWithMargins(
    margins: PaddingValues = PaddingValues(vertical = 8.dp)
): Modifier = bringIntoViewWithMargins(margins) { selected, bringIntoView ->
    modifierLocalConsumer {
        // selected[0] holds the last value seen, so each recomposition that rereads an unchanged
        // local does nothing; a sequence false, true, true scrolls once.
        val newValue = ModifierLocalSelected.current
        if (newValue != selected[0]) {
            selected[0] = newValue
            if (newValue) bringIntoView()
        }
    }
}

/**
 * Scrolls this element into view, with [margins] around it, each time it or a descendant gains the focus.
 */
fun Modifier.bringIntoViewWhenFocusedWithMargins(margins: PaddingValues): Modifier =
    bringIntoViewWithMargins(margins) { focused, bringIntoView ->
        onFocusChanged {
            // Scrolls only on the edge from no focus to focus, so focus moving between descendants
            // does not scroll again.
            if (it.hasFocus && !focused[0]) bringIntoView()
            // Updated after the check so the check compares against the previous state.
            focused[0] = it.hasFocus
        }
    }

/**
 * The trigger gets the shared flag and the scroll callback and decides when to call it; the flag
 * starts false.
 */
private fun Modifier.bringIntoViewWithMargins(
    margins: PaddingValues,
    trigger: Modifier.(triggered: BooleanArray, bringIntoView: () -> Unit) -> Modifier
): Modifier = composed {
    // A plain array rather than snapshot state, so the triggers can write it from their callbacks
    // without causing recomposition.
    val triggered = remember { BooleanArray(1) }
    val requester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The callback below is not keyed on size but reads this state when called, so it always uses
    // the latest measured size.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val bringIntoView = remember(requester, margins, density, layoutDirection) {
        {
            // The rect is in the element's own coordinates, widened by the margins; with 8 dp
            // vertical margins at density 2 and a 100×40 px element it is (0, -16, 100, 56).
            val rect = with(density) {
                Rect(
                    -margins.calculateLeftPadding(layoutDirection).toPx(),
                    -margins.calculateTopPadding().toPx(),
                    size.width + margins.calculateRightPadding(layoutDirection).toPx(),
                    size.height + margins.calculateBottomPadding().toPx()
                )
            }
            // bringIntoView suspends, so it runs in the composition's scope and the callback
            // returns at once.
            coroutineScope.launch { requester.bringIntoView(rect) }
            // Makes the lambda's type () -> Unit instead of returning the launched Job.
            Unit
        }
    }
    // The requester sits on the same element whose size is measured, so the rect matches that
    // element's bounds.
    bringIntoViewRequester(requester)
        .onSizeChanged { size = it }
        .trigger(triggered, bringIntoView)
}

/**
 * Provides the disabled content alpha when not [enabled]; otherwise leaves it unchanged.
 */
@Composable
fun ProvideEnabledLocalContentAlpha(enabled: Boolean, content: @Composable () -> Unit) {
    // Replaces the alpha rather than scaling it, so disabled content nested in already dimmed
    // content still gets exactly the disabled alpha.
    CompositionLocalProvider(
        LocalContentAlpha provides if (enabled) LocalContentAlpha.current else ContentAlpha.disabled,
        content = content
    )
}
