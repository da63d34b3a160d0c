/*
 * Checks implant editing: a single implant, then a whole set added in one step and undone as one,
 * and when replacing an implant in its slot yields an action.
 */
package ixlavik.ui.fiteditor

import eve.data.ImplantType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ImplantSectionTest : FitEditorTestBase() {

    @Test
    fun implantThenItsPirateSetInOneStepUndone() {
        val fit = show("Rifter")
        choose("implant-row-empty", "Crystal Alpha", "Low-grade Crystal Alpha")
        waitFor { fit.implants.fitted.size == 1 }
        assertShown("+10% Shield Boost Amount Bonus")
        // Choosing the set suggestion brings the count from 1 to 6, and a single undo returns to
        // just the first implant, both on screen and in the saved file.
        choose("implant-row-empty", "Low-grade Crystal", "Low-grade Crystal set")
        waitFor { fit.implants.fitted.size == 6 }
        undo("implant-row-empty")
        waitFor { fit.implants.fitted.map { it.name } == listOf("Low-grade Crystal Alpha") }
        survivesRestart { it.implants.fitted.map { implant -> implant.name } == listOf("Low-grade Crystal Alpha") }
    }

    @Test
    fun implantReplacesTheOneInItsSlotButNotItself() {
        val (_, fit) = newFit("Rifter")
        val (basic, standard) = listOf("Ocular Filter - Basic", "Ocular Filter - Standard").map {
            eveData.itemTypeByName.getValue(it) as ImplantType
        }
        perform(replaceImplantAction(fit, basic, replaceEquals = false)!!)
        // With replaceEquals false, the same type again yields no action, while a different type
        // for the same slot replaces the one there.
        assertNull(replaceImplantAction(fit, basic, replaceEquals = false))
        perform(replaceImplantAction(fit, standard, replaceEquals = false)!!)
        assertEquals(listOf(standard), fit.implants.fitted.map { it.type })
    }

    /**
     * Performs the action in a fresh FitEditorUndoRedoContext, outside any undo queue.
     */
    private fun perform(action: FitEditingAction) = runBlocking { with(action) { FitEditorUndoRedoContext().perform() } }
}
