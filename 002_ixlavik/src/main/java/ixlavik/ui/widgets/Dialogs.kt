package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import ixlavik.ui.IxlavikTheme

/**
 * The window's standard dialogs: a confirmation and an error message. They can be asked for from
 * any code; [Content] shows the pending one.
 */
class StandardDialogs {

    private class PendingDialog(
        val text: String,
        val actionButtonText: String,
        val dismissButtonText: String?,
        val action: () -> Unit
    )

    /**
     * Held in state so that setting it recomposes Content. There is only one slot, so a new
     * request replaces an unanswered one.
     */
    private var pendingDialog: PendingDialog? by mutableStateOf(null)

    /** Asks to confirm [title]; [onConfirm] runs only when confirmed. */
    fun showConfirmDialog(title: String, actionButtonText: String, onConfirm: () -> Unit) {
        /**
         * "Cancel" only closes the dialog and never runs onConfirm.
         */
        pendingDialog = PendingDialog(title, actionButtonText, "Cancel", onConfirm)
    }

    fun showErrorDialog(message: String) {
        // An error has no dismiss button, and its "OK" action does nothing.
        pendingDialog = PendingDialog(message, "OK", null) { }
    }

    @Composable
    fun Content() {
        // Nothing is drawn while no dialog is pending.
        val dialog = pendingDialog ?: return
        val close = { pendingDialog = null }
        // Confirming closes the dialog before running the action, so a dialog the action asks for
        // is not cleared by the close.
        AlertDialog(
            onDismissRequest = close,
            text = { Text(dialog.text) },
            confirmButton = {
                TextButton(onClick = { close(); dialog.action() }) { Text(dialog.actionButtonText) }
            },
            dismissButton = dialog.dismissButtonText?.let {
                { TextButton(onClick = close) { Text(it) } }
            },
        )
    }
}

/**
 * Static, so reading it where no ProvideStandardDialogs is above fails with this error.
 */
val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("No StandardDialogs provided") }

/**
 * Provides the standard dialogs to [content] and shows them over it.
 */
@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
    // Remembered so that a pending dialog survives recomposition.
    val dialogs = remember { StandardDialogs() }
    CompositionLocalProvider(LocalStandardDialogs provides dialogs) {
        content()
        // Drawn after content so the dialog sits over it.
        dialogs.Content()
    }
}

/**
 * A modal dialog inside the window with [title], [content], and "Cancel" and [confirmText] buttons.
 * Confirming runs [onConfirm] and then [onDismiss]; Esc, a click outside and "Cancel" run [onDismiss].
 */
@Composable
fun InnerDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.medium) {
            Column(
                modifier = Modifier.padding(IxlavikTheme.spacing.large),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            ) {
                Text(title, style = IxlavikTheme.textStyles.mediumHeading)
                content()
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // [enabled] affects only the confirm button; "Cancel" always works.
                    TextButton(onClick = { onConfirm(); onDismiss() }, enabled = enabled) { Text(confirmText) }
                }
            }
        }
    }
}
