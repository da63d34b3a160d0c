/*
 * Checks remote effects in the fit editor: a hostile fit carrying a webifier slows the edited fit
 * until the effect is disabled, a friendly remote shield booster shows a repair rate, and the
 * offered remote fits leave out the fit itself and fits already added. savedFit creates those
 * other fits in the same store as the edited one.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onAllNodesWithText
import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteEffectsSectionTest : FitEditorTestBase() {

    private fun savedFit(name: String) = runBlocking {
        IxlavikContext.fits.create(name, eveData.shipTypeByName.getValue("Rifter")).let { it to IxlavikContext.fits.engineFitOf(it) }
    }

    @Test
    fun hostileFitWithWebSlowsTheFitUntilDisabled() {
        val fit = show("Rifter")
        // Reads the ship's current maxVelocity on each call, so the waits see changes the remote
        // effect makes.
        val speed = { fit.ship.property<Double>("maxVelocity").value }
        val unwebbed = speed()
        val webber = savedFit("Webber").second
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                // The webifier is fitted before the fit is chosen as a hostile effect, whose
                // suggestion shows the fit name plus its ship.
                fitModule(webber, ModuleSlotType.MEDIUM, 0, eveData.itemTypeByName.getValue("Stasis Webifier I") as ModuleType)
            }
        }
        choose("hostile-effect-row-empty", "Webber", "Webber (Rifter)")
        waitFor { speed() < unwebbed }
        clickRow("hostile-effect-row-0")
        // Space on the selected effect row disables it, which must bring speed back to exactly its
        // unwebbed value and be saved.
        pressKeys("hostile-effect-row-0", Key.Spacebar)
        waitFor { speed() == unwebbed }
        survivesRestart { !it.hostileEffects.single().enabled }
    }

    @Test
    fun friendlyRemoteShieldBoosterShowsItsRepair() {
        val fit = show("Rifter")
        choose("friendly-effect-row-empty", "Small Remote Shield", "Small Remote Shield Booster I")
        waitFor { rule.onAllNodesWithText("HP/s", substring = true).fetchSemanticsNodes().isNotEmpty() }
        survivesRestart { it.friendlyEffects.single().affectingModules.single().name == "Small Remote Shield Booster I" }
    }

    @Test
    fun fitIsNotOfferedAsItsOwnOrATwiceAddedRemoteEffect() {
        val (handle, fit) = newFit("Rifter")
        val (otherHandle, other) = savedFit("Other")
        // The edited fit's own handle is not offered and the other one is; once added as a hostile
        // effect, the other is no longer offered.
        assertEquals(listOf(false, true), listOf(handle, otherHandle).map { isOfferedAsRemoteFit(fit, fit.hostileEffects, it) })
        runBlocking { IxlavikContext.fits.modifyAndSave { addHostileEffect(fit, other) } }
        assertEquals(false, isOfferedAsRemoteFit(fit, fit.hostileEffects, otherHandle))
    }
}
