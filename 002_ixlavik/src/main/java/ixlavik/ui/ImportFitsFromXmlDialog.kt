package ixlavik.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import ixlavik.IxlavikContext
import ixlavik.StoredFit
import ixlavik.formats.parseXmlFittings
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads the fits of the game's XML fittings file [xmlFile] off the UI thread, says how many there are (or what is wrong
 * with the file), and lets the user import them.
 */
@Composable
fun ImportFitsFromXmlDialog(
    xmlFile: File,
    importFits: (List<StoredFit>) -> Unit,
    onCloseRequest: () -> Unit,
) {
    // Null while reading
    val result: Result<List<StoredFit>>? by produceState<Result<List<StoredFit>>?>(null, xmlFile) {
        // Parsing reads a file, so it runs on the IO dispatcher instead of the UI thread.
        value = withContext(Dispatchers.IO) {
            try {
                Result.success(xmlFile.inputStream().use { parseXmlFittings(it, IxlavikContext.eveData) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, such as malformed XML, becomes the error text shown below.
                Result.failure(e)
            }
        }
    }
    val fits = result?.getOrNull()

    // Import stays disabled while reading, on error, and when the file yields no fits.
    InnerDialog(
        title = "Import Fits from ${xmlFile.name}",
        confirmText = "Import",
        onConfirm = { fits?.let(importFits) },
        onDismiss = onCloseRequest,
        enabled = !fits.isNullOrEmpty(),
    ) {
        Text(
            when {
                result == null -> "Reading fits…"
                // A finished result without fits is a failure, so exceptionOrNull is non-null
                // here.
                fits == null -> "Error reading fits: ${result!!.exceptionOrNull()!!.message}"
                fits.size == 1 -> "1 fit found"
                else -> "${fits.size} fits found"
            }
        )
    }
}
