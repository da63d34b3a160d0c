/*
 * Checks cargo editing through the fit editor: a charge is added with an amount typed into the
 * selector, its amount is changed in place, and an amount of zero removes it. survivesRestart
 * reloads the saved fits file to confirm the changes were persisted, not only shown.
 */
package ixlavik.ui.fiteditor

import ixlavik.FitsContext
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import java.io.File

/**
 * Waits until the fit, as loaded again from the saved fits by a restarted program, passes [check].
 */
fun FitEditorTestBase.survivesRestart(check: (Fit) -> Boolean) = waitFor {
    // Each poll builds a new FitsContext over fits.json in the test folder and looks up the fit
    // named Test, the name newFit gives it; if no such fit is there, first throws and ends the
    // wait with that error instead of retrying.
    runBlocking {
        val fits = FitsContext(File(tempFolder.root, "fits.json"), IxlavikContext.eveData, IxlavikContext.settings, IxlavikContext.skillSets)
        check(fits.engineFitOf(fits.handles.first { it.name == "Test" }))
    }
}

class CargoSectionTest : FitEditorTestBase() {

    @Test
    fun chargeAddedToCargoThenItsAmountChanged() {
        val fit = show("Rifter")
        choose("cargohold-row-empty", "Barrage S x100", "Barrage S")
        waitFor { fit.cargohold.contents.singleOrNull()?.amount == 100 }
        // Choosing again on row 0 changes that entry's amount to 50 instead of adding a second
        // entry, as single() below requires.
        choose("cargohold-row-0", "Barrage S x50", "Barrage S")
        waitFor { fit.cargohold.contents.single().amount == 50 }
        assertShown("50x Barrage S")
        survivesRestart { it.cargohold.contents.single().amount == 50 }
    }

    @Test
    fun amountOfZeroOrLessRemovesTheItem() {
        val fit = show("Rifter")
        choose("cargohold-row-empty", "Barrage S x2", "Barrage S")
        waitFor { fit.cargohold.contents.size == 1 }
        // Calls the cargo slot's action directly with the editor's own undo queue; an amount of 0
        // must remove the entry rather than keep it at zero.
        CargoSlotActions(fit, 0, IxlavikContext.fitEditorSavedFitStateFor(fit).undoRedoQueue).setAmount(0)
        waitFor { fit.cargohold.contents.isEmpty() }
    }
}
