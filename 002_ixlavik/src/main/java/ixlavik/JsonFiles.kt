package ixlavik

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The format of the program's data files. */
internal val dataFileJson = Json {
    // Unknown keys are skipped, so a file holding fields this code does not know still loads.
    ignoreUnknownKeys = true
    // Defaults are written too, so the file lists every setting.
    encodeDefaults = true
    prettyPrint = true
}

/**
 * Reads [file]; a missing file gives [default], and so does an unreadable one, which is kept beside
 * as a ".bak" file.
 */
internal fun <T> readDataFile(file: File, serializer: KSerializer<T>, default: () -> T): T {
    if (!file.exists())
        return default()
    return try {
        dataFileJson.decodeFromString(serializer, file.readText())
    } catch (e: Exception) {
        System.err.println("Unreadable file $file, using the defaults: $e")
        // The unreadable file is copied to ".bak" before a later save can replace it; an earlier
        // ".bak" is overwritten.
        file.copyTo(File(file.path + ".bak"), overwrite = true)
        default()
    }
}

/**
 * Writes [text] into [file], replacing it whole at once, so a crash leaves the old or the new file.
 */
internal fun writeDataFile(file: File, text: String) {
    // The temporary file sits in the same folder, so the move stays on one file system; a leftover
    // ".tmp" is overwritten.
    val tempFile = File(file.path + ".tmp")
    tempFile.writeText(text)
    // ATOMIC_MOVE throws where the file system cannot move atomically, rather than falling back to
    // a copy.
    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

/**
 * Writes [file] off the UI thread, each write after the one before it; a failed write is reported, and the next one
 * writes again.
 */
internal class DataFileWriter(private val file: File) {

    /** The latest write. */
    private var lastWrite: Job? = null

    /** Writes [text] into the file (in the background), replacing it whole at once. */
    @Synchronized
    fun write(text: String) {
        val previousWrite = lastWrite
        lastWrite = writeScope.launch {
            // Waiting on the previous write keeps writes in order, so the last requested text ends
            // up on disk; join returns even when that write failed.
            previousWrite?.join()
            file.parentFile.mkdirs()
            writeDataFile(file, text)
        }
    }

    /** Waits until every write requested so far is done. */
    suspend fun awaitWritten() {
        // Only the read of lastWrite is locked; the wait happens outside the lock, so write can
        // keep queueing.
        synchronized(this) { lastWrite }?.join()
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed write from cancelling the scope for later writes; the
         * handler reports the failure.
         */
        val writeScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
            System.err.println("Could not save a data file: $e")
        })
    }
}
