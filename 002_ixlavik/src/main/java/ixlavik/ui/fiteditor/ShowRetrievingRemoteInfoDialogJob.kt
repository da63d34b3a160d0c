package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

internal suspend fun showRetrievingRemoteInfoDialogJob(
    cancelRetrievingRemoteInfoChannel: Channel<Unit>,
    showRetrievingRemoteInfoDialog: MutableState<Boolean>,
) {
    // Show the dialog after a short delay and keep it until a cancel signal arrives or the job ends
    delay(200L)
    showRetrievingRemoteInfoDialog.value = true
    try {
        cancelRetrievingRemoteInfoChannel.receive()
    } finally {
        // Also runs when the job is cancelled while waiting, so the dialog is always hidden
        // afterwards.
        showRetrievingRemoteInfoDialog.value = false
    }
}
