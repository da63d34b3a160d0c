/*
 * Supplies the current window state and AWT window to composables through composition locals, and
 * offers helpers that build window states and close dialogs from the keyboard. Window sizes are
 * converted from pixels to dp with the given density, and a centered state is derived from the
 * receiver's position and size.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import compose.input.KeyShortcut
import java.awt.Window

/**
 * Reading this without a provider throws, so readers must sit inside a CompositionLocalProvider
 * that sets it.
 */
val LocalWindowState: ProvidableCompositionLocal<WindowState> = compositionLocalOf {
    error("LocalWindowState is not provided")
}

val LocalWindow: ProvidableCompositionLocal<Window> = compositionLocalOf {
    error("LocalWindow is not provided")
}

@Composable
fun FrameWindowScope.ProvideLocalWindow(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalWindow provides window, content = content)
}

@Composable
fun DialogWindowScope.ProvideLocalWindow(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalWindow provides window, content = content)
}

/**
 * Builds a floating, non-minimized state sized to the container's pixel size, converted to dp.
 */
fun WindowState(
    windowInfo: WindowInfo,
    position: WindowPosition,
    density: Density
) = WindowState(
    placement = WindowPlacement.Floating,
    isMinimized = false,
    position = position,
    size = density.toDpSize(windowInfo.containerSize.toSize())
)

/**
 * Example: receiver x=100 and width 800 with a new width 400 gives x = 100 + (800 - 400) / 2 =
 * 300, and y follows the same formula.
 */
fun WindowState.centered(size: DpSize) = WindowState(
    position = WindowPosition(
        x = position.x + (this.size.width - size.width) / 2,
        y = position.y + (this.size.height - size.height) / 2
    ),
    size = size
)

fun closeDialog(onCloseRequest: () -> Unit): (KeyEvent) -> Boolean = { event ->
    if (KeyShortcut.closeUi matches event || KeyShortcut.esc matches event) {
        // The dialog closes only on key down, yet a matching key-up still returns true, so both
        // events are consumed.
        if (event.type == KeyEventType.KeyDown) {
            onCloseRequest()
        }
        true
    } else {
        // Non-matching keys return false and stay unconsumed.
        false
    }
}
