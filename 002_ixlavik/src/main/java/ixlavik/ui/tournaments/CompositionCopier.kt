/*
 * Places a composition's clipboard text on the clipboard and announces the copy in a snackbar. The
 * remembered factory supplies the window's clipboard, its snackbar host and a coroutine scope tied
 * to the calling composition.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.tournaments.Composition
import ixlavik.ui.LocalSnackbarHost

class CompositionCopier(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {
    fun copy(composition: Composition) {
        clipboardManager.setText(AnnotatedString(composition.clipboardText()))
        // showSnackbar suspends while the message is shown, so it runs in a launched coroutine and
        // copy returns at once.
        coroutineScope.launch {
            snackbarHost.showSnackbar("Copied composition \"${composition.name}\" to clipboard")
        }
    }
}

/**
 * A copier into the window's clipboard, confirming each copy in the window's snackbar.
 */
@Composable
fun rememberCompositionCopier(): CompositionCopier {
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on all three inputs, so a change to any of them builds a new copier instead of keeping
    // stale references.
    return remember(clipboardManager, snackbarHost, coroutineScope) {
        CompositionCopier(clipboardManager, snackbarHost, coroutineScope)
    }
}
