/*
 * Opens the tournament window and lays out its content. TournamentWindow draws nothing unless the
 * window manager holds an open state and the settings name a tournament id that has a descriptor.
 * It then loads that tournament once per descriptor and hosts TournamentWindowContent in a window
 * built from the saved window settings. TournamentWindowContent keeps which composition is shown.
 * Choosing one in the compositions panel sets that state, and the panel can move the focus onto
 * the shown composition's view through a shared focus requester.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.TitledPanel
import ixlavik.ui.widgets.ThreePanelScaffold

private val TournamentWindowDefaultSize = DpSize(900.dp, 600.dp)

/** Wide enough for the panel's two buttons side by side. */
private val CompositionsPanelWidth = 340.dp

/**
 * The window of the tournament the settings name, with its compositions; shown while the window manager has it open.
 */
@Composable
fun TournamentWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // For any state other than Open, the cast yields null and the composable ends here.
    val windowState = windowManager.tournamentWindowState as? SimpleSavedWindowState.Open ?: return
    // Both a missing tournament id and an id with no descriptor end here, so no window is shown.
    val descriptor = IxlavikContext.settings.tournamentWindow.tournamentId?.let(tournamentDescriptorById::get) ?: return
    // Keyed on the descriptor, so the tournament is fetched again only when the settings switch to
    // another tournament, not on every recomposition.
    val tournament = remember(descriptor) { IxlavikContext.tournaments.tournament(descriptor) }

    val state = rememberWindowStateAndUpdateSettings(
        windowSettings = windowState.windowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { TournamentWindowDefaultSize },
    )

    // Remembering the method reference per manager keeps the same close callback across
    // recompositions.
    IxlavikWindow(
        onCloseRequest = remember(windowManager) { windowManager::closeTournamentWindow },
        state = state,
        title = descriptor.name,
    ) {
        TournamentWindowContent(tournament)

        // Runs again whenever the saved state or the platform window changes, so the saved state
        // is handed the window this composition shows.
        LaunchedEffect(windowState, window) {
            windowState.setWindow(window)
        }
    }
}

/**
 * The tournament's compositions on the left, the chosen one beside them.
 */
@Composable
internal fun TournamentWindowContent(tournament: Tournament) {
    // One snackbar host serves the whole window: the CompositionLocal hands it to the code inside,
    // and the scaffold draws its snackbars.
    val snackbarHost = remember { SnackbarHostState() }

    CompositionLocalProvider(LocalSnackbarHost provides snackbarHost) {
        // Reset to null when the tournament changes, so a composition of a previous tournament is
        // never carried over.
        var shownComposition by remember(tournament) { mutableStateOf<Composition?>(null) }
        // Shared between the panel, which asks for focus through it, and the composition view it
        // is attached to.
        val compositionFocusRequester = remember { FocusRequester() }

        ThreePanelScaffold(
            leftPanel = {
                TitledPanel(
                    title = "Compositions",
                    modifier = Modifier.width(CompositionsPanelWidth),
                ) {
                    CompositionsPanel(
                        tournament = tournament,
                        onShowComposition = { shownComposition = it },
                        focusCompositionEditor = { compositionFocusRequester.requestFocus() },
                    )
                }
            },
            middlePanel = {
                // A deleted composition is no longer shown
                shownComposition?.takeIf { it in tournament.compositions }?.let {
                    CompositionView(
                        composition = it,
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(compositionFocusRequester)
                            .focusable(),
                    )
                }
            },
            snackbarHostState = snackbarHost,
        )
    }
}

/**
 * The composition's name and its ships: type, amount and the saved fit they fly, if chosen.
 */
@Composable
private fun CompositionView(composition: Composition, modifier: Modifier) {
    Column(
        modifier = modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
    ) {
        Text(composition.name, style = IxlavikTheme.textStyles.largeHeading)
        // With an empty ship list, the view shows a placeholder line rather than the name alone.
        if (composition.ships.isEmpty())
            Text("No ships")
        for (ship in composition.ships) {
            val shipName = IxlavikContext.eveData.shipType(ship.shipTypeId).name
            // There is no fit name when the ship has no fit id, or when the handle lookup for that
            // id gives null.
            val fitName = ship.fitId?.let { IxlavikContext.fits.handleById(it) }?.name
            // For example, 3 ships with a fit named Brawler read "Caracal x3 — Brawler". An amount
            // of 1 leaves out the count, as clipboardText does.
            Text(
                buildString {
                    append(shipName)
                    if (ship.amount != 1)
                        append(" x", ship.amount)
                    if (fitName != null)
                        append(" — ", fitName)
                }
            )
        }
    }
}
