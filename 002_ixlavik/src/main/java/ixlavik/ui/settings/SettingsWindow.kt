package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.utils.centered
import compose.widgets.DropdownField

import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.AboutDialogContent
import ixlavik.ui.FitExportOptionsEditor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.Panes

@Composable
fun SettingsWindow() {
	val windowManager = LocalIxlavikWindowManager.current

	val state = windowManager.settingsWindowState

	// Nothing is composed unless the state is Open; closing the settings window removes it
	// entirely.
	if (state !is SettingsWindowState.Open)
		return

	val mainWindowState = windowManager.mainWindowState
	IxlavikWindow(
		onCloseRequest = windowManager::closeSettingsWindow,
		state = remember { centered(
			parent = mainWindowState,
			size = IxlavikTheme.sizes.settingsWindowDefaultSize
		) },
		title = "Settings",
	) {
		SettingsWindowContent(state)

		// Keyed on both the state and the window, so the effect restarts when either changes and
		// is cancelled when the window leaves composition.
		LaunchedEffect(state, window) {
			settingsWindowEffect(state, window)
		}
	}
}

@Composable
private fun SettingsWindowContent(
	state: SettingsWindowState.Open
) {
	Panes(
		panes = SettingsPane.entries,
		listModifier = Modifier.width(IxlavikTheme.sizes.settingsPaneListWidth),
		listItem = { pane -> Text(pane.title) },
		selectedKey = state.pane,
		onSelect = { key -> state.pane = key },
		paneContent = { it.content() },
	)
}

@Composable
fun TournamentSettingsPane() {
	val allDescriptors = remember {
		// The leading null entry is the "None" choice, so the dropdown can clear the active
		// tournament; it renders as "None" and writes a null id back to settings.
		buildList<TournamentDescriptor?> {
			add(null)
			addAll(tournamentDescriptorById.values)
		}
	}

	Column(
		modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		Text(
			text = "Active Tournament",
			style = IxlavikTheme.textStyles.caption
		)

		Spacer(Modifier.height(IxlavikTheme.spacing.xsmall))

		// An id with no matching descriptor resolves to null, so the dropdown then shows "None"
		// rather than failing.
		val activeTournamentDescriptor = IxlavikContext.settings.activeTournamentId?.let(tournamentDescriptorById::get)

		DropdownField(
			values = allDescriptors,
			value = activeTournamentDescriptor,
			onChange = { _, descriptor -> IxlavikContext.settings.activeTournamentId = descriptor?.id },
			render = { it?.name ?: "None" },
			modifier = Modifier.width(200.dp)
		)

		Spacer(Modifier.height(IxlavikTheme.spacing.large))

		Text(
			text = "Active tournament will affect the following:",
			style = IxlavikTheme.textStyles.detailedText()
		)

		Spacer(Modifier.height(IxlavikTheme.spacing.xxxsmall))

		Text(
			text = " • Only tournament-legal ships will appear in the \"New Fit\" dialog.\n" +
					" • Only tournament-legal items (e.g. modules) will be suggested for completion in the fit editor.\n" +
					" • Illegal items, or combinations of items that are illegal, will be highlighted in red in the fit editor.\n" +
					" • Tournament-appropriate charges (e.g. ammo) will be auto-loaded into new modules.\n" +
					" • \"Pack Cargohold for Battle\" dialog will not suggest tournament-inappropriate items.  ",
			style = IxlavikTheme.textStyles.detailedText()
		)
	}
}

@Composable
internal fun AboutPane() {
	Box(
		modifier = Modifier.fillMaxWidth(),
		contentAlignment = Alignment.TopCenter
	) {
		AboutDialogContent(
			modifier = Modifier
				.width(IxlavikTheme.sizes.aboutDialogWidth)
				.padding(IxlavikTheme.spacing.xxxlarge)
				.padding(top = IxlavikTheme.spacing.xxxlarge)
		)
	}
}

@Composable
internal fun FitExportOptionsPane() {
	// Read at each composition, so the editor always shows the current stored options and each
	// change is written straight back.
	val settings = IxlavikContext.settings

	Column(
		modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
		verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
		horizontalAlignment = Alignment.Start
	) {
		Text(
			text = "When copying a fit to the clipboard, include:",
		)

		FitExportOptionsEditor(
			options = settings.regularFitExportOptions,
			onChange = { settings.regularFitExportOptions = it },
		)
	}
}
