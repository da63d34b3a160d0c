package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.formats.EftExportOptions
import ixlavik.formats.toEft
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.setText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies fits to the clipboard as EFT text, confirming with a snackbar.
 */
class FitCopier(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {

    /** The fit whose "Copy with Options" dialog is shown; null when none is. */
    internal var fitCopiedWithOptions: FitHandle? by mutableStateOf(null)

    /** Copies the fit with the export options of the settings. */
    fun copy(fitHandle: FitHandle) = copy(fitHandle, IxlavikContext.settings.regularFitExportOptions)

    /** Shows a dialog for choosing the export options, then copies the fit with them. */
    fun copyWithOptions(fitHandle: FitHandle) {
        // Only opens the dialog. rememberFitCopier does the copy when it is confirmed.
        fitCopiedWithOptions = fitHandle
    }

    internal fun copy(fitHandle: FitHandle, options: EftExportOptions) {
        // Runs in the given scope, so the copy and snackbar are dropped if that scope is cancelled
        // first.
        coroutineScope.launch {
            val text = IxlavikContext.fits.storedFitOf(fitHandle).toEft(IxlavikContext.eveData, options)
            clipboardManager.setText(text)
            snackbarHost.showSnackbar("Copied fit \"${fitHandle.name}\" to clipboard")
        }
    }
}

/**
 * A [FitCopier] that copies to this window's clipboard and shows its snackbars in [LocalSnackbarHost]; its
 * "Copy with Options" dialog is shown here.
 */
@Composable
fun rememberFitCopier(): FitCopier {
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt when the clipboard, snackbar host or scope change, so copies always go to the
    // current ones.
    val fitCopier = remember(clipboardManager, snackbarHost, coroutineScope) {
        FitCopier(clipboardManager, snackbarHost, coroutineScope)
    }

    // The dialog shows while a fit is set. Dismissing clears the fit.
    fitCopier.fitCopiedWithOptions?.let { fitHandle ->
        val settings = IxlavikContext.settings
        // Starts from the last confirmed options. They are written back only on confirm, so
        // cancelling keeps the old values.
        var options by remember { mutableStateOf(settings.fitExportOptionsDialogValues) }
        InnerDialog(
            title = "Copy with Options",
            confirmText = "Copy",
            onConfirm = {
                settings.fitExportOptionsDialogValues = options
                fitCopier.copy(fitHandle, options)
            },
            onDismiss = { fitCopier.fitCopiedWithOptions = null },
        ) {
            // Each checkbox replaces the whole options value through copy(), keeping the other
            // three parts.
            FitExportOptionsEditor(options, onChange = { options = it })
        }
    }

    return fitCopier
}

/**
 * Checkboxes for the optional parts of a fit's EFT text.
 */
@Composable
fun FitExportOptionsEditor(options: EftExportOptions, onChange: (EftExportOptions) -> Unit) {
    Column {
        CheckboxedText("Drones", options.includeDrones, { onChange(options.copy(includeDrones = it)) })
        CheckboxedText("Cargo", options.includeCargo, { onChange(options.copy(includeCargo = it)) })
        CheckboxedText("Implants", options.includeImplants, { onChange(options.copy(includeImplants = it)) })
        CheckboxedText("Boosters", options.includeBoosters, { onChange(options.copy(includeBoosters = it)) })
    }
}
