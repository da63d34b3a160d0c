package ixlavik

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import compose.utils.KeyShortcutsManager
import compose.utils.ProvideKeyShortcutsManager
import compose.utils.TooltipHost
import compose.utils.TooltipHostProperties
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.awt.Frame

/**
 * A window of the application: it has the theme and UI scale of the settings, the standard
 * dialogs, tooltips, and its own key shortcuts manager, fed by the window's key events.
 */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    title: String,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Remembered, so the same manager gets the window's key events across recompositions and is
    // the one the content is given.
    val keyShortcutsManager = remember { KeyShortcutsManager() }
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = title,
        onKeyEvent = keyShortcutsManager::processKeyEvent,
    ) {
        // Reads the settings through IxlavikContext, so initialize must run before any window is
        // shown.
        IxlavikWindowEnvironment(IxlavikContext.settings, keyShortcutsManager) {
            content()
        }
    }
}

/**
 * What each window's content is wrapped in; see [IxlavikWindow].
 */
@Composable
internal fun IxlavikWindowEnvironment(
    settings: IxlavikSettings,
    keyShortcutsManager: KeyShortcutsManager,
    content: @Composable () -> Unit,
) {
    // Reading colorThemeStyle here recomposes the window when the user changes it.
    val isDark = when (settings.colorThemeStyle) {
        ColorThemeStyle.System -> isSystemInDarkTheme()
        ColorThemeStyle.Light -> false
        ColorThemeStyle.Dark -> true
    }
    val density = LocalDensity.current
    // 125 percent gives 1.25; a density of 2.0 becomes 2.5. fontScale is kept, so text grows
    // through density like everything else.
    val scale = settings.uiScaleFactorPct / 100f
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * scale, density.fontScale)
    ) {
        IxlavikTheme(isDark = isDark) {
            ProvideKeyShortcutsManager(keyShortcutsManager) {
                Surface {
                    // Tooltips sit on a Surface with a 1 dp border in onSurface at 30% opacity.
                    TooltipHost(TooltipHostProperties(tooltipDecorator = { content ->
                        Surface(border = BorderStroke(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.3f))) {
                            Box(Modifier.padding(IxlavikTheme.spacing.xsmall)) { content() }
                        }
                    })) {
                        // Innermost, so the dialogs get the theme, the scale and the shortcuts
                        // manager.
                        ProvideStandardDialogs(content)
                    }
                }
            }
        }
    }
}

/**
 * The state of a window whose bounds are saved in the settings.
 */
sealed interface SimpleSavedWindowState {

    class Open(val windowSettings: IxlavikSettings.WindowSettings) : SimpleSavedWindowState {

        /** The window showing this state, for bringing it to front. */
        internal var composeWindow: ComposeWindow? = null

        /**
         * Kept so the window of an open state can be brought to front.
         */
        fun setWindow(window: ComposeWindow) {
            composeWindow = window
        }
    }

    object Closed : SimpleSavedWindowState
}

/**
 * Un-minimizes this window and brings it to front.
 */
internal fun ComposeWindow.bringToFront() {
    // toFront alone does not restore a minimized window.
    if (extendedState == Frame.ICONIFIED)
        extendedState = Frame.NORMAL
    toFront()
}

/**
 * The state of a window placed and sized as saved in [windowSettings] (or by [defaultPosition] and
 * [defaultSize] when not saved yet); moving or resizing the window saves its new bounds.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
    windowSettings: IxlavikSettings.WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
): WindowState {
    // Keyed on windowSettings, and the saved bounds are read only here, when the state is made.
    // Other settings give a new state.
    val state = remember(windowSettings) {
        WindowState(
            position = windowSettings.position ?: defaultPosition(),
            size = windowSettings.size ?: defaultSize()
        )
    }
    LaunchedEffect(state, windowSettings) {
        // snapshotFlow emits each time the position or the size changes.
        snapshotFlow { state.position to state.size }.collect { (position, size) ->
            // The bounds of a minimized or maximized window are not the ones to restore
            if (state.isMinimized || (state.placement != WindowPlacement.Floating))
                return@collect
            // Only absolute positions are saved. Equal values are skipped, so they trigger no
            // save.
            if ((position is WindowPosition.Absolute) && (position != windowSettings.position))
                windowSettings.position = position
            // A changed size is saved even when the position was not.
            if (size != windowSettings.size)
                windowSettings.size = size
        }
    }
    return state
}
