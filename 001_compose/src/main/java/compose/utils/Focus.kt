package compose.utils

import androidx.compose.foundation.focusable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.modifier.ModifierLocal
import androidx.compose.ui.modifier.modifierLocalConsumer

import compose.input.onMousePress

import kotlinx.coroutines.launch

/**
 * Requests the focus with [focusRequester] when the value of [modifierLocal] becomes true.
 */
fun Modifier.requestFocusWhen(
    modifierLocal: ModifierLocal<Boolean>,
    focusRequester: FocusRequester
): Modifier = composed {
    val coroutineScope = rememberCoroutineScope()
    // Starts as null so the first value read, true or false, always counts as a change; keyed on
    // modifierLocal so observing a different local resets it.
    var currentValue by remember(modifierLocal) { mutableStateOf<Boolean?>(null) }
    modifierLocalConsumer {
        val newValue = modifierLocal.current
        // Only react to changes of the observed value.
        if (currentValue != newValue) {
            currentValue = newValue
            if (newValue) {
                // requestFocus is launched rather than called inside the consumer callback; it
                // fires only on a false-to-true transition or an initial true, never again while
                // the value stays true.
                coroutineScope.launch { focusRequester.requestFocus() }
            }
        }
    }
}

/**
 * Sets the focus to this composable when it is selected.
 *
 * @param focusRequester [FocusRequester] used to set the focus on it when selected.
 */
fun Modifier.requestFocusWhenSelected(focusRequester: FocusRequester): Modifier =
    requestFocusWhen(ModifierLocalSelected, focusRequester)

/**
 * Sets the focus to this composable when it is selected.
 *
 * Creates [FocusRequester] internally.
 */
fun Modifier.requestFocusWhenSelected(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    // The requester must be attached with focusRequester before it is used, otherwise requestFocus
    // has no focus target to act on.
    focusRequester(focusRequester).requestFocusWhenSelected(focusRequester)
}

/**
 * Makes a composable focusable and requests the focus to it when it is pressed with the mouse.
 *
 * @param focusRequester [FocusRequester] for focus target. A new one is created when null.
 */
fun Modifier.focusWhenClicked(
    focusRequester: FocusRequester? = null
): Modifier = composed {
    // Keyed on the passed requester, so a fresh one is created only when null and reused across
    // recompositions.
    val requester = remember(focusRequester) { focusRequester ?: FocusRequester() }
    val modifier = Modifier
        .focusRequester(requester)
        .focusable()
    // The press callback is remembered per requester so onMousePress sees a stable lambda between
    // recompositions.
    modifier.onMousePress(
        onPress = remember(requester) {
            { requester.requestFocus() }
        }
    )
}
