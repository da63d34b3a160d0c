/*
 * Builds the desktop fit windows: the main window with a saved-fit list, an editor and a stats
 * panel, plus one extra window for each open secondary fit setting. The main window reads the
 * displayed fit handle from the window manager, loads its engine fit through loadFit, and hands
 * the handle and fit to the panels of FitWindowScaffold. The create, file-pick and XML-import
 * dialogs are driven by local flag and file state, and their work runs in coroutines launched from
 * the composition scope. Each window provides its own snackbar host through a composition local,
 * and registers its keyboard shortcuts each time its content is composed.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.LocalKeyShortcutsManager

import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowManager
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.requireFitHandle
import ixlavik.fitting.Fit
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ThreePanelScaffold
import ixlavik.utils.immutableStateOf
import ixlavik.utils.NativeFilePickerDialog

/**
 * The "Create new fit" link label embeds this shortcut through string templating, so the label and
 * the registered key come from one value.
 */
val CreateNewFitKeyShortcut = KeyShortcut(
  key = Key.N,
  keyboardModifierMatcher = KeyboardModifierMatcher.command,
)

val CopyFitToClipboardKeyShortcut = KeyShortcut(
  key = Key.C,
  keyboardModifierMatcher = KeyboardModifierMatcher()
    .shift()
    .cmd(),
)

/**
 * This uses the same C key as the plain copy shortcut. The alt modifier in place of shift is what
 * routes the press to copyWithOptions instead of copy.
 */
val CopyFitWithOptionsToClipboardKeyShortcut =
  KeyShortcut(
    key = Key.C,
    keyboardModifierMatcher = KeyboardModifierMatcher()
      .alt()
      .cmd(),
  )

val PasteFitFromClipboardKeyShortcut = KeyShortcut(
  key = Key.V,
  keyboardModifierMatcher = KeyboardModifierMatcher()
    .shift()
    .cmd(),
)

/**
 * This has no default, so reading it outside a provider throws. MainWindowContent and
 * FitWindowContent each provide a separate host, so snackbars appear in the window that raised
 * them.
 */
val LocalSnackbarHost = staticCompositionLocalOf<SnackbarHostState> {
  throw IllegalStateException("Missing Snackbar")
}

/**
 * In this file only MainWindowContent provides this value; FitWindowContent does not.
 */
val LocalFitOpener = staticCompositionLocalOf<FitOpener> {
  throw IllegalStateException("Missing FitOpener")
}

@Composable
fun MainWindowContent() {
  val windowManager = LocalIxlavikWindowManager.current

  // This is null when the main window shows no fit. The editor then shows NoFitDisplayedScreen and
  // the stats panel shows "No fit selected".
  val fitHandle = windowManager.fitHandleInMainWindow

  val fit by loadFit(fitHandle)

  var showCreateNewFitDialog by remember { mutableStateOf(false) }
  var showImportFileSelectionDialog by remember { mutableStateOf(false) }
  // XML import takes two steps. The picker sets this file and hides itself, a non-null file shows
  // the import dialog, and closing that dialog clears the file.
  var xmlFileToImportFitsFrom by remember { mutableStateOf<File?>(null) }

  val coroutineScope = rememberCoroutineScope()
  val snackbarHost = remember { SnackbarHostState() }

  val clipboardManager = LocalClipboardManager.current

  val dialogs = LocalStandardDialogs.current

  // Keyed on the manager, so the same opener instance survives recompositions until the manager
  // itself changes.
  val fitOpener = remember(windowManager) { FitOpener(windowManager) }

  val onCreateNewFit = { showCreateNewFitDialog = true }

  // The import is launched as a coroutine, so a suspending clipboard import does not block the
  // click handler.
  val onImportFitFromClipboard: () -> Unit = {
    coroutineScope.launch { importFitFromClipboard(clipboardManager, fitOpener, snackbarHost) }
  }

  val onImportFitsFromXmlFile = {
    showImportFileSelectionDialog = true
  }

  // The prompt names a single fit with its ship's short name. For three fits it reads "Delete 3
  // fits?", and an empty collection would read "Delete 0 fits?".
  val onDeleteFits: (Collection<FitHandle>) -> Unit = { fits ->
    val message = if (fits.size == 1) {
      val onlyFit = fits.single()
      val shipType = IxlavikContext.eveData.shipType(onlyFit.shipTypeId)
      "Delete ${onlyFit.name} (${shipType.shortName()})?"
    } else {
      "Delete ${fits.size} fits?"
    }

    dialogs.showConfirmDialog(message, "Delete") {
      // Deletion starts only after the user confirms. It runs in the composition scope, so it is
      // cancelled if this content leaves the composition.
      coroutineScope.launch { deleteFits(fits) }
    }
  }

  CompositionLocalProvider(
    LocalSnackbarHost provides snackbarHost,
    LocalFitOpener provides fitOpener,
  ) {
    FitWindowScaffold(
      fitList = {
        FitListPanel(
          onRenameFit = { fitHandle, newName ->
            coroutineScope.launch { IxlavikContext.fits.rename(fitHandle, newName) }
          },
          onCreateNewFit = onCreateNewFit,
          onImportFitFromClipboard = onImportFitFromClipboard,
          onImportFitsFromXmlFile = onImportFitsFromXmlFile,
          onDeleteFits = onDeleteFits,

          displayedFitHandle = fitHandle,
        )
      },
      fitEditor = {
        FitEditorOrNone(
          fitHandle = fitHandle,
          fit = fit,
          onCreateNewFit = onCreateNewFit,
          onImportFitFromClipboard = onImportFitFromClipboard,
          onImportFitsFromXmlFile = onImportFitsFromXmlFile,
        )
      },
      fitStats = {
        FitStatsOrNone(
          fit = fit,
        )
      },
      statusBar = { BottomStatusBar() },
      snackbarHostState = snackbarHost,
    )

    // The dialog stays up until onDismiss clears the flag. Creation is launched separately and is
    // given fitOpener.
    if (showCreateNewFitDialog) {
      NewFitDialog(
        onDismiss = { showCreateNewFitDialog = false },
        createNewFit = { fitName, ship ->
          coroutineScope.launch {
            createFit(fitName, ship, fitOpener)
          }
        },
      )
    }

    if (showImportFileSelectionDialog) {
      // The filter is case-sensitive, so "FITS.XML" is hidden. A cancelled pick (null) keeps any
      // earlier file state and only hides the picker.
      NativeFilePickerDialog(
        title = "Select XML fittings file",
        filenameFilter = FilenameFilter { _, name -> name.endsWith(".xml") },
        onCloseRequest = {
          if (it != null) xmlFileToImportFitsFrom = it
          showImportFileSelectionDialog = false
        },
      )
    }

    xmlFileToImportFitsFrom?.let { xmlFile ->
      ImportFitsFromXmlDialog(
        xmlFile = xmlFile,
        importFits = { fits -> coroutineScope.launch { importFits(fits) } },
        onCloseRequest = { xmlFileToImportFitsFrom = null },
      )
    }

    // These calls repeat on every recomposition of this content, each time with the current
    // callbacks and handle.
    registerCreateNewFitAction(onCreateNewFit)
    registerCopyFitToClipboardActions(fitHandle)
    registerPasteFitAction(onImportFitFromClipboard)
    registerToggleActiveTournamentAction()
  }
}

@Composable
private fun loadFit(fitHandle: FitHandle?): State<Fit?> {
  // A null handle yields a constant null state and never starts a load.
  if (fitHandle == null) return immutableStateOf(null)

  val dialogs = LocalStandardDialogs.current

  // A fit the store has already loaded is written to the state during composition, so it shows
  // without waiting for the effect.
  val loadedFit = IxlavikContext.fits.loadedEngineFitOf(fitHandle)
  val result = remember { mutableStateOf<Fit?>(null) }

  if (loadedFit != null) {
    result.value = loadedFit
  }

  // Keyed on the handle, so switching fits restarts the effect and cancels an unfinished load of
  // the previous handle. It loads only when no loaded fit was found in this composition.
  LaunchedEffect(fitHandle) {
    if (loadedFit == null) {
      try {
        result.value = IxlavikContext.fits.engineFitOf(fitHandle)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        dialogs.showErrorDialog("Error loading fit ${fitHandle.name}\n:${e.message}")
        e.printStackTrace()
        result.value = null
      }
    }
  }

  return result
}

@Composable
private fun FitEditorOrNone(
  fitHandle: FitHandle?,
  fit: Fit?,
  onCreateNewFit: (() -> Unit)?,
  onImportFitFromClipboard: (() -> Unit)?,
  onImportFitsFromXmlFile: (() -> Unit)?,
) {
  val modifier = Modifier.fillMaxSize()
  // There are three cases. With no handle, the empty screen shows whichever callbacks are
  // non-null. With a handle but no fit yet, or after a failed load, nothing is drawn. With both,
  // the editor is shown.
  if (fitHandle == null) {
    NoFitDisplayedScreen(
      modifier = modifier,
      onCreateNewFit = onCreateNewFit,
      onImportFitFromClipboard = onImportFitFromClipboard,
      onImportFitsFromXmlFile = onImportFitsFromXmlFile,
    )
  } else if (fit != null) {
    // Keyed on the fit instance, so a newly loaded Fit gets its own saved editor state.
    val savedFitState = remember(fit) {
      IxlavikContext.fitEditorSavedFitStateFor(fit)
    }

    FitEditor(
      fit = fit,
      fitHandle = fitHandle,
      modifier = modifier,
      savedFitState = savedFitState,
    )
  }
}

@Composable
private fun FitStatsOrNone(
  fit: Fit?,
) {
  // The width is the same whether or not a fit is present, so the layout does not shift while a
  // fit loads.
  val modifier = Modifier
    .width(IxlavikTheme.sizes.fitStatsPanelWidth)
    .fillMaxHeight()

  if (fit == null) {
    NoFitSelected(modifier)
  } else {
    FitStats(
      fit = fit,
      modifier = modifier,
    )
  }
}

@Composable
private fun NoFitSelected(modifier: Modifier) {
  Box(
    modifier = modifier,
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = "No fit selected",
      modifier = Modifier.padding(IxlavikTheme.spacing.large),
    )
  }
}

@Composable
fun FitWindowScaffold(
  fitList: (@Composable () -> Unit)?,
  fitEditor: @Composable () -> Unit,
  fitStats: @Composable () -> Unit,
  statusBar: (@Composable () -> Unit)?,
  snackbarHostState: SnackbarHostState,
) {
  // Secondary windows pass null for fitList and statusBar, and the null passes through to the
  // scaffold, so those windows get no left panel and no status bar.
  ThreePanelScaffold(
    leftPanel = fitList?.let { {
      TitledPanel(
        title = "Saved Fits",
        modifier = Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth),
        content = it,
      )
    } },
    middlePanel = { fitEditor() },
    rightPanel = { fitStats() },
    statusBar = statusBar?.let { { it() } },
    snackbarHostState = snackbarHostState,
  )
}

@Composable
private fun registerCreateNewFitAction(action: () -> Unit) {
  LocalKeyShortcutsManager.current.register(CreateNewFitKeyShortcut, action)
}

@Composable
private fun registerCopyFitToClipboardActions(fitHandle: FitHandle?) {
  val fitCopier = rememberFitCopier()
  // The registered lambdas read this delegate when a key is pressed, so they use the latest handle
  // even if they were captured in an earlier composition. With a null handle, both shortcuts do
  // nothing.
  val currentFitHandle by rememberUpdatedState(fitHandle)

  LocalKeyShortcutsManager.current.apply {
    register(CopyFitToClipboardKeyShortcut) {
      currentFitHandle?.let { fitCopier.copy(it) }
    }

    register(CopyFitWithOptionsToClipboardKeyShortcut) {
      currentFitHandle?.let { fitCopier.copyWithOptions(it) }
    }
  }
}

@Composable
private fun registerPasteFitAction(action: () -> Unit) {
  LocalKeyShortcutsManager.current.register(
    shortcut = PasteFitFromClipboardKeyShortcut,
    action = action,
  )
}

@Composable
private fun registerToggleActiveTournamentAction() {
  // The shortcut is registered only while a current tournament exists; otherwise this composition
  // registers nothing for it.
  if (currentTournamentDescriptor != null) {
    LocalKeyShortcutsManager.current.register(
      shortcut = ToggleUseTournamentRulesKeyShortcut,
      action = { toggleUseCurrentTournamentRules() },
    )
  }
}

@Composable
fun TitledPanel(
  title: String,
  titleTestTag: String? = null,
  modifier: Modifier = Modifier,
  actionsButton: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  // The string form wraps the title in a Text and adds a test tag only when one is given.
  TitledPanel(title = {
    Text(
      title,
      modifier = if (titleTestTag != null) Modifier.testTag(titleTestTag) else Modifier,
    )
  }, modifier, actionsButton, content)
}

@Composable
fun TitledPanel(
  title: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  actionsButton: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  Column(modifier) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = IxlavikTheme.spacing.verticalEdgeMargin)
        .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin)
        .heightIn(
          min = Icons.MenuImageVector.defaultHeight
            + IxlavikTheme.spacing.actionsButtonIconPadding * 2,
        ),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weight makes the title take the remaining width, which pushes the actions button to
      // the row's end.
      Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        // The title inherits the large heading style through LocalTextStyle unless it sets its own
        // style.
        CompositionLocalProvider(
          LocalTextStyle provides IxlavikTheme.textStyles.largeHeading,
        ) { title() }
      }

      Spacer(Modifier.width(IxlavikTheme.spacing.horizontalEdgeMargin))

      actionsButton?.let { it() }
    }

    content()
  }
}

@Composable
fun FitWindows() {
  val windowManager = LocalIxlavikWindowManager.current

  windowManager.openSecondaryFitWindowSettings.forEachIndexed { idx, windowSettings ->
    key(windowSettings) {
      FitWindow(windowSettings, idx)
    }
  }
}

private fun FitHandle.title(): String {
  val ship = IxlavikContext.eveData.shipType(shipTypeId)
  // The window title uses the full ship name, while the delete prompt uses the short name.
  return "$name (${ship.name})"
}

@Composable
private fun FitWindow(
  windowSettings: IxlavikSettings.FitWindowSettings,
  index: Int,
) {
  val fitHandle = windowSettings.requireFitHandle()
  val windowManager = LocalIxlavikWindowManager.current

  val windowState = rememberWindowStateAndUpdateSettings(
    windowSettings,
    defaultPosition = { defaultFitWindowPosition(windowManager, index) },
    defaultSize = { IxlavikTheme.sizes.fitWindowDefaultSize },
  )

  val windowTitle = fitHandle.title()

  IxlavikWindow(
    onCloseRequest = { closeFitWindow(windowManager, fitHandle) },
    state = windowState,
    title = windowTitle,
  ) {
    FitWindowContent(fitHandle)

    // This restarts when the manager, the handle or the underlying window changes, and it hands
    // the window scope to syncFitWindow.
    LaunchedEffect(windowManager, fitHandle, window) {
      syncFitWindow(windowManager, fitHandle, this@IxlavikWindow)
    }
  }
}

private fun closeFitWindow(
  windowManager: IxlavikWindowManager, fitHandle: FitHandle
) {
  windowManager.closeSecondaryFitWindow(fitHandle)
}

/**
 * Places each secondary fit window diagonally offset from the main window, by its index.
 */
private fun defaultFitWindowPosition(
  windowManager: IxlavikWindowManager,
  index: Int
): WindowPosition {
  val mainWindowPosition = windowManager.mainWindowState.position
  // Each index shifts 40dp further right and down. Index 0 lands 40dp from the main window and
  // index 2 lands 120dp away, so the windows cascade instead of stacking.
  val x = mainWindowPosition.x + 40.dp * (index + 1)
  val y = mainWindowPosition.y + 40.dp * (index + 1)
  return WindowPosition(x, y)
}

@Composable
private fun FitWindowContent(fitHandle: FitHandle) {
  // Each secondary window loads its fit on its own and has its own snackbar host. Because its
  // handle is never null here, the empty screen with create or import links does not appear.
  val fit by loadFit(fitHandle)
  val snackbarHost = remember { SnackbarHostState() }

  CompositionLocalProvider(
    LocalSnackbarHost provides snackbarHost,
  ) {
    FitWindowScaffold(
      fitList = null,
      fitEditor = {
        FitEditorOrNone(
          fitHandle = fitHandle,
          fit = fit,
          onCreateNewFit = null,
          onImportFitFromClipboard = null,
          onImportFitsFromXmlFile = null,
        )
      },
      fitStats = {
        FitStatsOrNone(
          fit = fit,
        )
      },
      statusBar = null,
      snackbarHostState = snackbarHost,
    )

    // Only the copy and tournament shortcuts are registered here; create and paste belong to the
    // main window.
    registerCopyFitToClipboardActions(fitHandle)
    registerToggleActiveTournamentAction()
  }
}

@Composable
private fun NoFitDisplayedScreen(
  modifier: Modifier,
  onCreateNewFit: (() -> Unit)?,
  onImportFitFromClipboard: (() -> Unit)?,
  onImportFitsFromXmlFile: (() -> Unit)?,
) {
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    Column(
      verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        "No fit selected",
        modifier = Modifier.padding(IxlavikTheme.spacing.large),
        style = IxlavikTheme.textStyles.largeHeading,
      )

      Spacer(Modifier.height(IxlavikTheme.spacing.small))

      // Each action link appears only when its callback is non-null. MainWindowContent passes all
      // three.
      if (onCreateNewFit != null) {
        ClickableText(
          "Create new fit ($CreateNewFitKeyShortcut)",
          onClick = onCreateNewFit,
        )
      }

      if (onImportFitFromClipboard != null) {
        ClickableText(
          "Paste fit from clipboard ($PasteFitFromClipboardKeyShortcut)",
          onClick = onImportFitFromClipboard,
        )
      }

      if (onImportFitsFromXmlFile != null) {
        ClickableText(
          "Import fits from XML file",
          onClick = onImportFitsFromXmlFile,
        )
      }

      val windowManager = LocalIxlavikWindowManager.current
      // The settings link is always shown, whichever callbacks are present.
      ClickableText("Open settings", onClick = { windowManager.showSettingsWindow() })
    }
  }
}
