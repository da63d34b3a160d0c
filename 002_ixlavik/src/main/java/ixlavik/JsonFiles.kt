package ixlavik

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The format of the program's data files. */
internal val dataFileJson = Json {
    ignoreUnknownKeys = true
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
        file.copyTo(File(file.path + ".bak"), overwrite = true)
        default()
    }
}

/**
 * Writes [text] into [file], replacing it whole at once, so a crash leaves the old or the new file.
 */
internal fun writeDataFile(file: File, text: String) {
    val tempFile = File(file.path + ".tmp")
    tempFile.writeText(text)
    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
