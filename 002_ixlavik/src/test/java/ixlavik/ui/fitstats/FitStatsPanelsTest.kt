/*
 * UI test of the fit stats panels: the resists and targeting panels must show a fit's per-layer
 * EHP, its first resonance as a resistance percentage, and its targeting range. The same check
 * runs again after an edit. The edit fits a low-slot module and switches the tactical mode through
 * `IxlavikContext.fits.modifyAndSave`. The test then waits for the fit's values to change, so the
 * second check compares the display against the edited fit.
 */
package ixlavik.ui.fitstats

import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.TacticalModeType
import eve.data.asDistance
import eve.data.asHitPoints
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.ui.fiteditor.FitEditorTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FitStatsPanelsTest : FitEditorTestBase() {

    @Test
    fun resistsAndTargetingPanelsShowTheFitsValuesAndFollowAnEdit() {
        val fit = show("Jackdaw")
        fun assertPanelsShowTheFit() {
            for (defense in listOf(fit.defenses.shield, fit.defenses.armor, fit.defenses.structure)) {
                assertShown(defense.ehp.asHitPoints(true, false))
                assertShown(resonanceAsResistancePercentageWithPrecisionAtMost(defense.resonances[0].value, 1))
            }
            assertShown(asDistance(fit.targeting.targetingRange.value, true))
        }
        assertPanelsShowTheFit()

        val armorEhp = fit.defenses.armor.ehp
        val targetingRange = fit.targeting.targetingRange.value
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                fitModule(fit, ModuleSlotType.LOW, 0, eveData.itemTypeByName.getValue("Damage Control I") as ModuleType)
                // `!!` makes the test fail at once if the ship has no tactical modes.
                setTacticalMode(fit, eveData.tacticalModeTypesOrNull(fit.ship.type)!![TacticalModeType.Kind.SHARPSHOOTER])
            }
        }
        // Both values must have moved away from the stored ones. Only then are the displayed
        // values guaranteed to come from the edited fit rather than the old one.
        waitFor { fit.defenses.armor.ehp != armorEhp && fit.targeting.targetingRange.value != targetingRange }
        assertPanelsShowTheFit()
    }
}
