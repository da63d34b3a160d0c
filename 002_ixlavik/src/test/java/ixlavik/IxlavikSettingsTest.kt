/*
 * Writes settings through a loaded object, waits for the save, and loads the same file again to
 * confirm the values come back. A second test checks that an unreadable file yields default values
 * while a copy of its text is kept beside it. Loading is the only entry point used here, and each
 * load reads the file as it stands at that moment.
 */
package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.formats.EftExportOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class IxlavikSettingsTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    @Test
    fun settingsSurviveRestart() = runBlocking {
        val file = File(tempFolder.root, "settings.json")
        val options = EftExportOptions.includeAll.copy(includeCargo = false)
        with(IxlavikSettings.load(file)) {
            colorThemeStyle = ColorThemeStyle.Dark
            uiScaleFactorPct = 125
            regularFitExportOptions = options
            mainWindow.fitId = 3
            mainWindow.position = WindowPosition(10.dp, 20.dp)
            mainWindow.size = DpSize(800.dp, 600.dp)
            addSecondaryFitWindow(7)
            // addSecondaryFitWindow returns the value that removeSecondaryFitWindow takes, so
            // window 8 is added and removed at once and only window 7 should remain after the
            // reload.
            removeSecondaryFitWindow(addSecondaryFitWindow(8))
            graphs.virtualFitScanResolution.value = 450.0
            // The reload below reads the file, so the test waits here until the writes above have
            // been saved.
            awaitSaved()
        }
        with(IxlavikSettings.load(file)) {
            assertEquals(ColorThemeStyle.Dark, colorThemeStyle)
            assertEquals(125, uiScaleFactorPct)
            assertEquals(options, regularFitExportOptions)
            assertEquals(3, mainWindow.fitId)
            assertEquals(WindowPosition(10.dp, 20.dp), mainWindow.position)
            assertEquals(DpSize(800.dp, 600.dp), mainWindow.size)
            assertEquals(listOf(7), secondaryFitWindows.map { it.fitId })
            assertEquals(450.0, graphs.virtualFitScanResolution.value, 0.0)
        }
    }

    @Test
    fun brokenSettingsFileGivesDefaultsAndIsKept() {
        val file = File(tempFolder.root, "settings.json")
        // A JSON object cut off after its first member cannot be parsed, so none of it is applied,
        // not even the theme.
        file.writeText("{ \"colorThemeStyle\": \"Dark\", ")
        with(IxlavikSettings.load(file)) {
            assertEquals(ColorThemeStyle.System, colorThemeStyle)
            assertEquals(BuiltInSkillSets.default.skillSetId, defaultSkillSetId)
        }
        // The unreadable text is kept in a .bak file next to the settings file, so it is not lost
        // when defaults take over.
        assertTrue(File(tempFolder.root, "settings.json.bak").readText().startsWith("{ \"colorThemeStyle\""))
    }
}
