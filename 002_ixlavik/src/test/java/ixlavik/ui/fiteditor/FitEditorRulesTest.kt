/*
 * Checks rules the fit editor enforces or marks: how Carousel wraps, that a grouped edit undoes as
 * one step, that boosters illegal in the active tournament and modules beyond the hardpoints or a
 * group limit are drawn red, that full hardpoints keep a module out of the selector's suggestions,
 * and how a drone group's size is kept or replaced. Fits are changed directly through
 * IxlavikContext.fits, and red marking is read from rendered pixels by isRed once the UI has
 * idled.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import eve.data.BoosterType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.utils.groupUndoRedoActions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FitEditorRulesTest : FitEditorTestBase() {

    /**
     * getValue throws if no item has this name, and the cast fails if the item is not a booster.
     */
    private fun boosterType(name: String) = eveData.itemTypeByName.getValue(name) as BoosterType

    @Test
    fun carouselStepsWrapAroundAndStartAtTheFirstItem() {
        val carousel = Carousel(listOf("a", "b", "c"))
        // next and prev wrap at the ends: next of c is a and prev of a is c. An item not in the
        // list gives the first item either way.
        assertEquals(listOf("b", "c", "a"), listOf("a", "b", "c").map(carousel::next))
        assertEquals(listOf("c", "a", "b"), listOf("a", "b", "c").map(carousel::prev))
        assertEquals("a" to "a", carousel.next("x") to carousel.prev("x"))
    }

    @Test
    fun groupedEditIsUndoneAndRedoneAsOneStep() {
        val (_, fit) = newFit("Rifter")
        val queue = FitEditorUndoRedoQueue()
        val actions = listOf("Synth Blue Pill Booster", "Standard Exile Booster").map {
            // Both actions are built before either is performed, then joined by
            // groupUndoRedoActions, so one undo removes both boosters and one redo fits both
            // again.
            replaceBoosterAction(fit, boosterType(it), preserveEnabledState = false)!!
        }
        queue.performAndAppend(groupUndoRedoActions(actions))
        waitFor { fit.boosters.fitted.size == 2 }
        queue.undo()
        waitFor { fit.boosters.fitted.isEmpty() }
        queue.redo()
        waitFor { fit.boosters.fitted.size == 2 }
    }

    @Test
    fun boostersIllegalUnderTheTournamentRulesAreMarkedRed() {
        // With this tournament active, the test expects only the first booster to be legal.
        val fit = show("Rifter", activeTournamentId = "at21")
        val legal = boosterType("Synth Blue Pill Booster")
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                fitBooster(fit, legal)
                fitBooster(fit, boosterType("Standard Exile Booster"))
            }
        }
        waitFor { fit.boosters.fitted.size == 2 }
        // Lets the rows be drawn in their final colours before their pixels are captured.
        rule.waitForIdle()
        assertEquals(fit.boosters.fitted.map { it.type != legal }, fit.boosters.fitted.indices.map { isRed("booster-row-$it") })
    }

    private fun isRed(tag: String): Boolean {
        // True if any single pixel is strongly red: (0.8, 0.1, 0.2) passes, while pure black fails
        // on red; when no pixel matches, every pixel of the row is scanned.
        val pixels = rule.onNodeWithTag(tag).captureToImage().toPixelMap()
        return (0 until pixels.width).any { x ->
            (0 until pixels.height).any { y ->
                val color = pixels[x, y]
                color.red > 0.55f && color.green < 0.2f && color.blue < 0.4f
            }
        }
    }

    @Test
    fun modulesPastTheHardpointsOrTheGroupLimitAreMarkedRedAndNotSuggested() {
        val fit = show("Rifter")
        val (cannon, damageControl) = listOf("150mm Light AutoCannon I", "Damage Control I").map {
            eveData.itemTypeByName.getValue(it) as ModuleType
        }
        fun modify(block: FittingEngine.ModificationScope.() -> Unit) = runBlocking { IxlavikContext.fits.modifyAndSave(block) }
        modify {
            (0..3).forEach { fitModule(fit, ModuleSlotType.HIGH, it, cannon) }
            (0..1).forEach { fitModule(fit, ModuleSlotType.LOW, it, damageControl) }
        }
        waitFor { fit.modules.all.size == 6 }
        rule.waitForIdle()
        // The expected list follows fit.modules.all order, four cannons in high slots 0 to 3 then
        // two damage controls in low slots 0 and 1; only the fourth cannon and the second damage
        // control are expected red.
        assertEquals(listOf(false, false, false, true, false, true),
            fit.modules.all.map { isRed("module-row-${it.slotType}-${it.slotIndex}") })
        clickRow("module-row-HIGH-3")
        pressKeys("module-row-HIGH-3", Key.Enter)
        rule.onNodeWithTag("item-selector").performTextInput("Light")
        assertShown("Light Missile Launcher I")
        // While the high slots hold more cannons than hardpoints allow, the AutoCannon II must not
        // be suggested; removing the cannon in high slot 0 frees one, and the still open selector
        // then offers it.
        assertTrue(rule.onAllNodesWithText("150mm Light AutoCannon II").fetchSemanticsNodes().isEmpty())
        modify { removeModule(fit, ModuleSlotType.HIGH, 0) }
        assertShown("150mm Light AutoCannon II")
    }

    @Test
    fun typedDroneAmountWinsWhenAGroupIsReplacedElseItsSizeStays() {
        val fit = show("Caracal")
        val group = { fit.drones.all.singleOrNull()?.let { "${it.size}x ${it.name}" } }
        // Typing x3 makes a group of 3; replacing it with a type typed without an amount keeps the
        // size 3, and typing x1 sets it to 1.
        choose("drone-row-empty", "Hammerhead I x3", "Hammerhead I")
        waitFor { group() == "3x Hammerhead I" }
        choose("drone-row-0", "Hobgoblin", "Hobgoblin I")
        waitFor { group() == "3x Hobgoblin I" }
        choose("drone-row-0", "Hammerhead I x1", "Hammerhead I")
        waitFor { group() == "1x Hammerhead I" }
    }
}
