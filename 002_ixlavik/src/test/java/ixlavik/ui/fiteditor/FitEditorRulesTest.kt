package ixlavik.ui.fiteditor

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import eve.data.BoosterType
import ixlavik.IxlavikContext
import ixlavik.utils.groupUndoRedoActions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FitEditorRulesTest : FitEditorTestBase() {

    private fun boosterType(name: String) = eveData.itemTypeByName.getValue(name) as BoosterType

    @Test
    fun carouselStepsWrapAroundAndStartAtTheFirstItem() {
        val carousel = Carousel(listOf("a", "b", "c"))
        assertEquals(listOf("b", "c", "a"), listOf("a", "b", "c").map(carousel::next))
        assertEquals(listOf("c", "a", "b"), listOf("a", "b", "c").map(carousel::prev))
        assertEquals("a" to "a", carousel.next("x") to carousel.prev("x"))
    }

    @Test
    fun groupedEditIsUndoneAndRedoneAsOneStep() {
        val (_, fit) = newFit("Rifter")
        val queue = FitEditorUndoRedoQueue()
        val actions = listOf("Synth Blue Pill Booster", "Standard Exile Booster").map {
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
        val fit = show("Rifter", activeTournamentId = "at21")
        val legal = boosterType("Synth Blue Pill Booster")
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                fitBooster(fit, legal)
                fitBooster(fit, boosterType("Standard Exile Booster"))
            }
        }
        waitFor { fit.boosters.fitted.size == 2 }
        rule.waitForIdle()
        val marked = fit.boosters.fitted.indices.map { index ->
            val pixels = rule.onNodeWithTag("booster-row-$index").captureToImage().toPixelMap()
            (0 until pixels.width).any { x ->
                (0 until pixels.height).any { y ->
                    val color = pixels[x, y]
                    color.red > 0.55f && color.green < 0.2f && color.blue < 0.4f
                }
            }
        }
        assertEquals(fit.boosters.fitted.map { it.type != legal }, marked)
    }
}
