/*
 * Shows the market window only while the window manager holds an open saved state for it, building
 * the window state from the saved settings with the platform's default position and the theme's
 * default size. The content is a three-panel layout. The left market tree writes the chosen group
 * item into local state, and the middle panel reads it. A snackbar host is shared through a
 * composition local. Closing goes through the manager.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowPosition
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val marketTreeWindowState = windowManager.marketTreeWindowState
    // Any state other than Open makes this composable emit nothing, so the window exists only
    // while the manager marks it open.
    val windowState = marketTreeWindowState as? SimpleSavedWindowState.Open ?: return

    val state = rememberWindowStateAndUpdateSettings(
        windowSettings = windowState.windowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.marketTreeWindowDefaultSize },
    )

    IxlavikWindow(
        onCloseRequest = remember(windowManager) {
            windowManager::closeMarketTreeWindow
        },
        state = state,
        title = "Market",
    ) {
        MarketTreeWindowContent(Modifier.fillMaxSize())

        // Reruns whenever the saved state or the window changes, so the saved state always holds
        // the current window.
        LaunchedEffect(windowState, window) {
            windowState.setWindow(window)
        }
    }
}

@Composable
internal fun MarketTreeWindowContent(
    modifier: Modifier,
) {
    val snackbarHost = remember { SnackbarHostState() }

    CompositionLocalProvider(LocalSnackbarHost provides snackbarHost) {
        // Held above the scaffold so that the left panel's selection reaches the middle panel. It
        // stays null until the first selection.
        var displayedMarketGroupItem by remember { mutableStateOf<MarketTreeGroupItem?>(null) }

        ThreePanelScaffold(
            modifier = modifier,
            leftPanel = {
                MarketTree(
                    onMarketGroupItemSelect = remember {
                        { item: MarketTreeGroupItem -> displayedMarketGroupItem = item }
                    },
                    modifier = Modifier.width(IxlavikTheme.sizes.marketTreeWidth),
                )
            },
            middlePanel = {
                marketGroupItemDetails(marketGroupItem = displayedMarketGroupItem)
            },
            snackbarHostState = snackbarHost,
        )
    }
}
