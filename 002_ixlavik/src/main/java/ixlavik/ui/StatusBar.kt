/*
 * Shows a status bar with the game server's player count and buttons for tournaments, graphs, the
 * market tree and settings. The server status is fetched once in the background, and the text
 * changes from unknown to a count or an error when the fetch returns. Every button opens its
 * window through the window manager read from LocalIxlavikWindowManager. The current-tournament
 * menu is shown only while currentTournamentDescriptor is non-null, and the all-tournaments menu
 * lists every other descriptor.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import compose.widgets.IconButton
import eve.esi.models.GetStatusOk
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.esi.fetchServerStatus
import ixlavik.IxlavikWindowManager
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuCheckbox
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.emptyIcon

/**
 * The key shortcut to toggle using the current tournament's rules.
 */
val ToggleUseTournamentRulesKeyShortcut =
	KeyShortcut(
		key = Key.T,
		keyboardModifierMatcher = KeyboardModifierMatcher().shift().cmd(),
	)

/**
 * produceState starts at null and runs its producer once, when it enters composition, because it
 * has no keys; null therefore means the fetch has not finished yet.
 */
@Composable
private fun tranquilityStatus(): State<Result<GetStatusOk>?> =
	produceState<Result<GetStatusOk>?>(null) {
		// The network call runs on Dispatchers.IO so it stays off the UI thread; leaving
		// composition cancels the producer and this call.
		withContext(Dispatchers.IO) {
			value = fetchTranquilityStatus()
		}
	}

/**
 * The status bar at the bottom of the screen.
 */
@Composable
fun BottomStatusBar() {
	// Reading through the delegate makes the bar recompose when the state changes from null to a
	// Result.
	val tranquility by tranquilityStatus()
	// For example, a success with players = 25000 reads "Tranquility has 25000 players online".
	// The !! on exceptionOrNull cannot fail because that branch is taken only when isFailure is
	// true.
	val statusText =
		when {
			tranquility == null -> "Tranquility status: unknown"
			tranquility!!.isFailure -> "Failed to retrieve tranquility status: ${tranquility!!.exceptionOrNull()!!.message}"
			else -> "Tranquility has ${tranquility!!.getOrNull()!!.players} players online"
		}

	Row(
		modifier = Modifier
			.fillMaxWidth()
			.height(IxlavikTheme.sizes.statusBarHeight)
			.padding(vertical = IxlavikTheme.spacing.xsmall),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			statusText,
			modifier = Modifier.padding(start = IxlavikTheme.spacing.horizontalEdgeMargin),
		)

		// Gap in the middle
		Spacer(
			Modifier
				.weight(1f)
				.widthIn(min = IxlavikTheme.spacing.xsmall),
		)

		// The check here is what makes the !! in CurrentTournamentMenuButton hold.
		if (currentTournamentDescriptor != null) {
			CurrentTournamentMenuButton()
			Spacer(Modifier.width(IxlavikTheme.spacing.xsmall))
		}

		val windowManager = LocalIxlavikWindowManager.current

		// Shown whether or not there is a current tournament.
		AllTournamentMenuButton()

		// Graphs always open on the Damage pane.
		StatusBarButton(
			onClick = { windowManager.showGraphsWindow(GraphsWindowPane.Damage) },
			icon = { modifier ->
				Icons.Graphs(contentDescription = "Show Graphs", modifier = modifier)
			},
			tooltipText = "Graphs",
		)

		StatusBarButton(
			onClick = windowManager::showMarketTreeWindow,
			icon = { modifier ->
				Icons.Market(contentDescription = "Show Market Tree", modifier = modifier)
			},
			tooltipText = "Market Tree",
		)

		StatusBarButton(
			onClick = { windowManager.showSettingsWindow() },
			icon = { modifier ->
				Icons.Settings(contentDescription = "Show Settings", modifier = modifier)
			},
			tooltipText = "Settings",
		)

		Spacer(Modifier.width(IxlavikTheme.spacing.xsmall))
	}
}

/**
 * icon is crossinline because it is called inside IconButton's content lambda. onClick is noinline
 * because it is passed on as a value. The tooltip sits above the button's top center, and the
 * button fills the bar's height.
 */
@Composable
private inline fun StatusBarButton(
	noinline onClick: () -> Unit,
	crossinline icon: @Composable (Modifier) -> Unit,
	tooltipText: String,
) {
	IconButton(
		onClick = onClick,
		Modifier
			.tooltip(
				tooltipText,
				placement = EasyTooltipPlacement.ElementTopCenter,
			)
			.fillMaxHeight(),
	) {
		icon(
			Modifier.padding(
				horizontal = IxlavikTheme.spacing.xsmall,
				vertical = IxlavikTheme.spacing.xxsmall,
			),
		)
	}
}

@Composable
private fun CurrentTournamentMenuButton() {
	// Callers must check that currentTournamentDescriptor is non-null first, as BottomStatusBar
	// does.
	val tournament = currentTournamentDescriptor!!
	val windowManager = LocalIxlavikWindowManager.current
	MenuButton(
		Modifier
			.tooltip(
				tournament.name,
				placement = EasyTooltipPlacement.ElementTopCenter,
			)
			.fillMaxHeight(),
		buttonContents = { onClick ->
			IxlavikTheme.IntegratedButtonWithText(
				text = tournament.shortName,
				onClick = onClick,
			)
		},
	) { onCloseMenu ->
		// A menu item that closes the menu and leaves room for a key shortcut description
		@Composable
		fun menuItem(
			text: String,
			icon: @Composable () -> Unit = emptyIcon,
			keyShortcut: KeyShortcut? = null,
			action: () -> Unit,
		) {
			// reserveSpaceForKeyShortcut keeps the text aligned with items that have no shortcut.
			MenuItem(
				text,
				icon = icon,
				keyShortcut = keyShortcut,
				reserveSpaceForKeyShortcut = true,
				keyShortcutDescriptionWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
				onCloseMenu = onCloseMenu,
				action = action,
			)
		}

		// The menu shows Shift+Cmd+T as the shortcut for the same toggle, and the icon is a
		// checkbox showing whether the rules are in use.
		menuItem(
			text = "Use Tournament Rules",
			keyShortcut = ToggleUseTournamentRulesKeyShortcut,
			icon = { currentTournamentMenuItemIcon(tournament) },
			action = { toggleUseCurrentTournamentRules() },
		)
		menuItem(
			text = "Show Tournament Window",
			action = { windowManager.showTournamentWindow(tournament) },
		)
	}
}

@Composable
private fun AllTournamentMenuButton() {
	val windowManager = LocalIxlavikWindowManager.current
	// remember has no keys, so the list is built on first composition and kept while this button
	// stays composed.
	val pastTournaments = remember {
		tournamentDescriptorById.values.filter { it != currentTournamentDescriptor }
	}
	MenuButton(
		buttonContents = { Icons.Tournaments() },
	) { onCloseMenu ->
		for (tournament in pastTournaments) {
			// Each item opens that tournament's window and passes onCloseMenu so the menu can
			// close.
			MenuItem(
				tournament.name,
				onCloseMenu = onCloseMenu,
				action = { windowManager.showTournamentWindow(tournament) },
			)
		}
	}
}

/**
 * The status of the game's server; the failure when it can't be had.
 */
suspend fun fetchTranquilityStatus(): Result<GetStatusOk> =
	try {
		Result.success(fetchServerStatus())
	} catch (e: CancellationException) {
		// Cancellation is rethrown so coroutine cancellation still propagates; the general
		// Exception catch below would otherwise turn it into a failed Result.
		throw e
	} catch (e: Exception) {
		// Any other exception becomes a failure, which the status text shows by its message.
		Result.failure(e)
	}

/**
 * Checked while the current [tournament]'s rules are used.
 */
@Composable
fun currentTournamentMenuItemIcon(tournament: TournamentDescriptor) {
	// The checked state is read from useCurrentTournamentRules on each recomposition.
	MenuCheckbox(isChecked = IxlavikContext.tournaments.useCurrentTournamentRules)
}
