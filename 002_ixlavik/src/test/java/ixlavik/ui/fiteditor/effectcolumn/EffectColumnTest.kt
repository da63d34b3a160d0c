/*
 * Compose tests for the effect column, checking that each row's effect cell shows the value
 * computed from the fit it belongs to. Fits are built and edited through a private FittingEngine:
 * `edit` blocks on `engine.modify`, and the `fit` extension places modules in slot order. Each
 * test passes a composable lambda of `displayedModuleEffect` or `displayedDroneEffect` calls to
 * `effectCells`. That helper composes the cells, also composes each tooltip, and returns the cells
 * once the UI is idle. Cell text is then compared with numbers read from the modules and drones,
 * and tooltip text is looked up as nodes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.fiteditor.TextAndTooltip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class EffectColumnTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit 4 creates a new test class instance for each test method, so the data and the engine
     * are rebuilt for every test.
     */
    private val eveData = EveData.load()
    private val engine = FittingEngine(eveData)

    /**
     * Runs `block` in the engine's modification scope and blocks the calling thread until
     * `engine.modify` returns the block's result.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block) }

    /**
     * `getValue` throws NoSuchElementException if no ship has exactly this name.
     */
    private fun newFit(shipName: String) = edit { newFit(eveData.shipTypeByName.getValue(shipName)) { 5 } }

    /**
     * Returns the fitted modules in argument order, so callers can destructure them.
     */
    private fun Fit.fit(vararg moduleNames: String) = edit {
        moduleNames.map { name ->
            val type = eveData.itemTypeByName.getValue(name) as ModuleType
            // The slot index is the number of modules of that slot type counted at each call. With
            // two HIGH modules already fitted, the next HIGH module goes to index 2, which fills
            // slots contiguously from 0.
            fitModule(this@fit, type.slotType, modules.all.count { it.slotType == type.slotType }, type)
        }
    }

    /** Each effect cell the [cells] compose, shown with its tooltip. */
    private fun effectCells(cells: @Composable () -> List<TextAndTooltip?>): List<TextAndTooltip?> {
        // The list lives outside the composition so it can be returned; every recomposition
        // reassigns it.
        var result = emptyList<TextAndTooltip?>()
        rule.setContent {
            result = cells()
            // Invoking each tooltip inside a Column puts its text into the semantics tree, where
            // `onNodeWithText` can find it. Null cells and cells without a tooltip are skipped by
            // the safe calls.
            Column { result.forEach { it?.tooltip?.invoke() } }
        }
        // Waiting for idle guarantees the first composition has run; without it `result` could
        // still be the empty list.
        rule.waitForIdle()
        return result
    }

    @Test
    fun moduleRowsShowTheirEffect() {
        val rifter = newFit("Rifter")
        val (autocannon, neutralizer, remoteRepairer) =
            rifter.fit("150mm Light AutoCannon II", "Small Energy Neutralizer I", "Small Remote Armor Repairer I")
        // The `dps!!` assertion below depends on the autocannon having a charge loaded.
        edit { setCharge(autocannon, eveData.itemTypeByName.getValue("EMP S") as ChargeType) }
        val target = newFit("Caracal")
        edit { addHostileEffect(target, rifter) }
        // `single` throws unless exactly one projected module of the rifter neutralizes energy, so
        // this picks the neutralizer as seen from the target's side.
        val projectedNeutralizer = target.hostileEffects.single().affectingModules.single { it.energyNeutralized != null }

        val (weapon, neut, repairer) = effectCells {
            listOf(
                displayedModuleEffect(rifter, autocannon),
                displayedModuleEffect(target, projectedNeutralizer),
                displayedModuleEffect(rifter, remoteRepairer),
            )
        }
        assertEquals("${autocannon.dps!!.toDecimalWithPrecisionAtMost(1)} dps", weapon!!.text)
        val resistance = target.electronicWarfare.energyNeutralizationResistance.value
        // The projected cell is expected to show the neutralizer's rate multiplied by the target's
        // neutralization resistance value, not the raw module rate.
        assertEquals((neutralizer.energyNeutralizedPerSecond!! * resistance).asCapacitorEnergyPerSecond(), neut!!.text)
        assertEquals(remoteRepairer.armorHpRepairedPerSecond!!.asHitpointsPerSecond(), repairer!!.text)
        rule.onNodeWithText("volley damage").assertExists()
        rule.onNodeWithText("neutralized per second, after resistance").assertExists()
    }

    @Test
    fun rowsPickTheGetterOfWhatTheItemDoes() {
        val rifter = newFit("Rifter")
        val (shieldBooster, ecm, remoteRepairer, gyrostabilizer) =
            rifter.fit("Small Shield Booster I", "Multispectral ECM I", "Small Remote Armor Repairer I", "Gyrostabilizer I")
        // Each drone type is added as a group of 2, in list order, so the groups land at cell
        // indices 4, 5 and 6.
        val drones = edit {
            listOf("Hobgoblin I", "Acolyte EV-300", "Warrior TP-300").map {
                addDroneGroup(rifter, eveData.itemTypeByName.getValue(it) as DroneType, 2)
            }
        }
        val cells = effectCells {
            listOf(
                displayedModuleEffect(rifter, shieldBooster),
                displayedModuleEffect(rifter, ecm),
                displayedModuleEffect(rifter, remoteRepairer),
                displayedModuleEffect(rifter, gyrostabilizer),
            ) + drones.map { displayedDroneEffect(rifter, it) }
        }
        // Indices: 0 shield booster, 1 ECM, 2 remote repairer, 3 gyrostabilizer, 4 to 6 the drone
        // groups.
        val texts = cells.map { it?.text }
        assertEquals(shieldBooster.shieldHpBoostedPerSecond!!.asHitpointsPerSecond(), texts[0])
        assertTrue(texts[1]!!.endsWith("%"))  // the chance to jam
        assertNull(texts[3])  // no effect of its own to show
        assertEquals("${drones[0].dps!!.toDecimalWithPrecisionAtMost(1)} dps", texts[4])
        assertTrue(texts[5]!!.endsWith("GJ/s"))
        assertEquals("+${drones[2].signatureRadiusBonus!!.value.toDecimalWithPrecisionAtMost(1)}%", texts[6])
        // A local repairer's EHP is by its own fit's defenses; a remote one's is not
        rule.onNodeWithText("${shieldBooster.shieldHpBoostedPerSecond!!.let(rifter.defenses.shield::toEhp).toDecimalWithPrecisionAtMost(1)} EHP/s")
            .assertExists()
        // The remote repairer is the only armor repairer here, so exactly one matching tooltip is
        // expected.
        rule.onAllNodesWithText("armor repaired per second").assertCountEquals(1)
    }
}
