/*
 * Tests of the graphs window and its weapon-damage math. Before each test, the global
 * IxlavikContext is initialized with settings loaded from a fresh temporary folder. `fit` creates
 * and edits saved fits through `IxlavikContext.fits` and returns their handles. `setPane` composes
 * a pane inside the window environment. UI tests drive the fit search and Remove buttons and wait
 * for text with `waitForText`. Other tests call `weaponDamages` and `nextGraphSourceColor`
 * directly and check their numbers.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsNotEnabled
import compose.utils.KeyShortcutsManager
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleType
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.fitting.FittingEngine
import ixlavik.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class GraphsTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    private val eveData = EveData.load()

    /**
     * Lazy because `tempFolder.root` throws until the TemporaryFolder rule has created the folder,
     * which happens after the instance is constructed.
     */
    private val settingsFile by lazy { File(tempFolder.root, "settings.json") }

    private fun type(name: String) = eveData.itemTypeByName.getValue(name)

    /**
     * Each test starts from settings loaded from its own temporary file, with the same folder as
     * the context's root.
     */
    @Before
    fun setUp() = IxlavikContext.initialize(eveData, IxlavikSettings.load(settingsFile), tempFolder.root)

    /** A new saved fit of [ship], edited by [edit]. */
    private fun fit(name: String, ship: String = "Rifter", edit: FittingEngine.ModificationScope.(Fit) -> Unit = {}) =
        runBlocking {
            val handle = IxlavikContext.fits.create(name, eveData.shipTypeByName.getValue(ship))
            val fit = IxlavikContext.fits.engineFitOf(handle)
            IxlavikContext.fits.modifyAndSave { edit(fit) }
            handle
        }

    private fun setPane(content: @Composable () -> Unit) = rule.setContent {
        // `remember` keeps one KeyShortcutsManager across recompositions instead of building a new
        // one each time.
        IxlavikWindowEnvironment(IxlavikContext.settings, remember { KeyShortcutsManager() }, content)
    }

    private fun waitForText(text: String, count: Int = 1) =
        rule.waitFor(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    private fun FittingEngine.ModificationScope.gun(fit: Fit) =
        fitModule(fit, HIGH, 0, type("150mm Light AutoCannon I") as ModuleType).also { setCharge(it, type("EMP S") as ChargeType) }

    @Test
    fun graphsOpenOnDamageOfTheMainWindowsFitAddRemoveFitsAndRememberSettings() {
        // The main window's fit is set before the graphs window opens, so the initial fit handle
        // is the gunner.
        IxlavikContext.settings.mainWindow.fitId = fit("Gunner") { gun(it) }.fitId
        fit("Other")
        val windowManager = IxlavikWindowManager(IxlavikContext.settings)
        windowManager.showGraphsWindow(GraphsWindowPane.Damage)
        setPane { windowManager.graphsWindowPane!!.content(windowManager.graphsWindowInitialFitHandle) }
        waitForText("Gunner")
        // Typing part of the name into the search field brings up the other fit so it can be
        // added.
        rule.onNode(hasSetTextAction()).performTextInput("oth")
        waitForText("Other")
        rule.onNodeWithText("Other").performClick()
        rule.waitFor(5000) { rule.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().size == 2 }
        // Two Remove buttons mean both fits are listed; index 1 removes the second, so "Other" is
        // expected to disappear.
        rule.onAllNodesWithContentDescription("Remove")[1].performClick()
        waitForText("Other", 0)

        rule.onNodeWithText("Burst").performClick()
        rule.onNodeWithText("Include drones").performClick()
        // Waits for the pending save to finish; otherwise reloading the file could read values
        // from before the clicks.
        runBlocking { IxlavikContext.settings.awaitSaved() }
        val saved = IxlavikSettings.load(settingsFile).graphs.damage
        assertEquals(true to false, saved.showVolley.value to saved.includeDrones.value)
    }

    @Test
    fun damageByDistanceDronesAndVolley() {
        val gunner = runBlocking { IxlavikContext.fits.engineFitOf(fit("Gunner") { gun(it); addDroneGroup(it, type("Hobgoblin I") as DroneType, 2) }) }
        val (gun, drones) = gunner.weaponDamages(volley = false, includeDrones = true)
        // With volley off and drones included, the gun and drone entries together must equal the
        // fit's total dps within 1e-9.
        assertEquals(gunner.firepower.dps, gun.damage + drones.damage, 1e-9)
        // At optimal plus falloff the gun does half its damage: for 100 damage the curve gives 50
        // there.
        assertEquals(gun.damage / 2, gun.atDistance(gun.optimal + gun.falloff), 1e-9)
        // Drone damage does not drop with distance, even at 1e9.
        assertEquals(drones.damage, drones.atDistance(1e9), 0.0)
        // With volley on and drones excluded there is one entry, and it equals the single module's
        // volley damage.
        assertEquals(listOf(gunner.modules.all.single().volleyDamage), gunner.weaponDamages(true, false).map { it.damage })

        val launcher = runBlocking {
            IxlavikContext.fits.engineFitOf(fit("Missiles", "Caracal") {
                setCharge(fitModule(it, HIGH, 0, type("Light Missile Launcher I") as ModuleType), type("Scourge Light Missile") as ChargeType)
            })
        }.weaponDamages(false, true).single()
        // The missile line stays at full damage up to the optimal range and falls to exactly zero
        // one unit beyond it.
        assertEquals(launcher.damage, launcher.atDistance(launcher.optimal), 0.0)
        assertEquals(0.0, launcher.atDistance(launcher.optimal + 1), 0.0)

        // An empty fit draws a zero line
        val empty = runBlocking { IxlavikContext.fits.engineFitOf(fit("Empty")) }
        assertEquals(emptyList<WeaponDamage>(), empty.weaponDamages(false, true))
    }

    @Test
    fun colorsRunOutAtThePalettesEndAndFreedOnesAreGivenAgain() {
        val sources = mutableListOf<GraphSource>()
        // `!!` fails unless a color is still free for each of the eight sources.
        repeat(8) { sources += Locker.Virtual(nextGraphSourceColor(sources)!!, 100.0) }
        assertEquals(8, sources.map { it.color }.distinct().size)
        // With eight colors taken, none is left and the result is null.
        assertNull(nextGraphSourceColor(sources))
        // After the source at index 3 is removed, its color is the next one handed out.
        assertEquals(sources.removeAt(3).color, nextGraphSourceColor(sources))
    }

    @Test
    fun capacitorAndRegenerationPanesDrawTheirFits() {
        val stable = fit("Stable")
        fit("Unstable") { fitModule(it, LOW, 0, type("Small Armor Repairer I") as ModuleType) }
        // `pane` is snapshot state, so assigning it recomposes `setPane`'s content with the new
        // pane.
        var pane by mutableStateOf(GraphsWindowPane.CapacitorLevel)
        setPane { pane.content(stable) }
        waitForText("Stable")
        rule.onNode(hasSetTextAction()).performTextInput("unst")
        waitForText("Unstable")
        rule.onNodeWithText("Unstable").performClick()
        rule.waitFor(5000) { rule.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().size == 2 }
        for (next in listOf(GraphsWindowPane.CapacitorRegeneration, GraphsWindowPane.ShieldRegeneration)) {
            // After each switch, the fit name must show again in the new pane.
            pane = next
            waitForText("Stable")
        }
    }

    @Test
    fun lockTimePaneAddsAVirtualFitOfATypedScanResolution() {
        val handle = fit("Locker")
        setPane { LockTimeGraphPane(handle) }
        waitForText("Locker")
        val field = rule.onNode(hasSetTextAction() and hasText("Scan Resolution:", substring = true))
        // Text that is not a number must leave Add Virtual Fit disabled.
        field.performTextReplacement("fast")
        rule.onNodeWithText("Add Virtual Fit").assertIsNotEnabled()
        field.performTextReplacement("250")
        rule.onNodeWithText("Add Virtual Fit").performClick()
        // Waits until the text is shown on exactly two nodes.
        waitForText("Virtual Fit", 2)
        rule.onNodeWithText("250 mm").assertExists()
        // The typed resolution is also stored in the graph settings.
        assertEquals(250.0, IxlavikContext.settings.graphs.virtualFitScanResolution.value, 0.0)
    }
}
