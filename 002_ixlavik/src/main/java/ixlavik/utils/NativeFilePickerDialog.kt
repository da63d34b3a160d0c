package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.AwtWindow
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * The system's dialog for choosing a file to open. [onCloseRequest] receives the chosen file, or
 * null if the dialog was cancelled.
 */
@Composable
fun NativeFilePickerDialog(
    title: String,
    filenameFilter: FilenameFilter,
    onCloseRequest: (File?) -> Unit
) {
    AwtWindow(
        create = {
            object : FileDialog(null as Frame?, title, LOAD) {
                override fun setVisible(visible: Boolean) {
                    super.setVisible(visible)  // Blocks until the dialog is closed
                    // Only the call that shows the dialog reports; hiding it, as dispose does,
                    // reports nothing.
                    if (visible)
                        // [file] is only a name, so it is joined with [directory]; null means
                        // cancelled.
                        onCloseRequest(file?.let { File(directory, it) })
                }
            }.also { it.filenameFilter = filenameFilter }
        },
        dispose = FileDialog::dispose
    )
}
