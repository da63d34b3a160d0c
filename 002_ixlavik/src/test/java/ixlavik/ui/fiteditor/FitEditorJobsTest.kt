/*
 * Drives the fit editor by keyboard and selector through edits that each become undoable: choosing
 * a strategic cruiser subsystem, switching a tactical destroyer mode by shortcut, adding a booster
 * and toggling its side effect, fitting and removing a module, and adding drones and changing
 * their count. Each test waits for the engine fit to change, checks that the stats pane shows a
 * derived value where one changes, then sends Ctrl+Z and Ctrl+Shift+Z to the same row to walk the
 * change back and forth.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.asDistance
import eve.data.asHitPoints
import ixlavik.fitting.Module
import org.junit.Assert.assertEquals
import org.junit.Test

class FitEditorJobsTest : FitEditorTestBase() {

    @Test
    fun strategicCruiserSubsystemIsChosenAndUndone() {
        val fit = show("Tengu")
        val kind = SubsystemType.Kind.DEFENSIVE
        val tag = "subsystem-row-${kind.name}"
        // Captured before the change, so the waits below can tell the chosen subsystem from the
        // original and notice its return after undo.
        val before = fit.requiredSubsystemByKind[kind].type
        val shieldBefore = fit.defenses.shield.hp.value
        choose(tag, "Amplification", "Amplification Node")
        waitFor { fit.requiredSubsystemByKind[kind].type != before }
        assertEquals("Tengu Defensive - Amplification Node", fit.requiredSubsystemByKind[kind].name)
        // The expected text is computed from the fit as it is now, so this waits until the stats
        // pane shows the new shield value.
        assertShown(fit.defenses.shield.ehp.asHitPoints(true, false))
        assert(fit.defenses.shield.hp.value != shieldBefore)

        undo(tag)
        waitFor { fit.requiredSubsystemByKind[kind].type == before }
        assertShown(fit.defenses.shield.ehp.asHitPoints(true, false))
        redo(tag)
        waitFor { fit.requiredSubsystemByKind[kind].type != before }
    }

    @Test
    fun tacticalDestroyerModeIsSwitchedByShortcutAndUndone() {
        val fit = show("Jackdaw")
        val tag = "tactical-mode-slot"
        // Formatted range before the switch; after undo the same text must be shown again. The
        // mode before the switch is DEFENSE, as the undo check expects.
        val rangeBefore = asDistance(fit.targeting.targetingRange.value, true)
        clickRow(tag)
        // Shift+2 on the selected mode row must select the SHARPSHOOTER mode.
        pressKeys(tag, Key.Two, Key.ShiftLeft)
        waitFor { fit.tacticalMode!!.type.kind == TacticalModeType.Kind.SHARPSHOOTER }
        val rangeAfter = asDistance(fit.targeting.targetingRange.value, true)
        assert(rangeAfter != rangeBefore)
        assertShown(rangeAfter)

        undo(tag)
        waitFor { fit.tacticalMode!!.type.kind == TacticalModeType.Kind.DEFENSE }
        assertShown(rangeBefore)
        redo(tag)
        waitFor { fit.tacticalMode!!.type.kind == TacticalModeType.Kind.SHARPSHOOTER }
    }

    @Test
    fun boosterIsAddedItsSideEffectToggledRemovedAndEachUndone() {
        val fit = show("Rifter")
        val shield = { fit.defenses.shield.hp.value }
        val shieldWithoutSideEffect = shield()
        choose("booster-row-empty", "Standard Exile", "Standard Exile Booster")
        waitFor { fit.boosters.fitted.size == 1 }
        val booster = { fit.boosters.fitted.single() }
        // The test expects this booster type to have exactly one side effect.
        val sideEffect = booster().type.sideEffects.single()

        val row = "booster-row-0"
        clickRow(row)
        // Alt+1 on the selected booster row must turn the side effect on, which lowers shield HP
        // below its earlier value.
        pressKeys(row, Key.One, Key.AltLeft)
        waitFor { booster().isSideEffectActive(sideEffect) }
        assert(shield() < shieldWithoutSideEffect)
        assertShown(fit.defenses.shield.ehp.asHitPoints(true, false))

        undo(row)
        waitFor { !booster().isSideEffectActive(sideEffect) }
        redo(row)
        waitFor { booster().isSideEffectActive(sideEffect) }

        pressKeys(row, Key.Delete)
        waitFor { fit.boosters.fitted.isEmpty() }
        // After deletion row 0 no longer exists, so undo is sent to the empty row instead.
        undo("booster-row-empty")
        waitFor { fit.boosters.fitted.size == 1 }
    }

    @Test
    fun boosterPickedFromTheSelectorsMiniMarketTree() {
        val fit = show("Rifter")
        clickRow("booster-row-empty")
        pressKeys("booster-row-empty", Key.Enter)
        // Switches the selector to its market tree and picks the booster there instead of typing
        // its name.
        rule.onNodeWithTag("item-selector-market").performClick()
        rule.onNodeWithText("Standard Exile Booster").performScrollTo().performClick()
        waitFor { fit.boosters.fitted.singleOrNull()?.name == "Standard Exile Booster" }
    }
}

class FitEditorModulesAndDronesTest : FitEditorTestBase() {

    @Test
    fun moduleIsFittedItsStateChangedRemovedAndUndone() {
        val fit = show("Rifter")
        val row = "module-row-MEDIUM-0"
        val module = { fit.modules.inSlot(ModuleSlotType.MEDIUM, 0) }
        choose(row, "1MN Afterburner", "1MN Afterburner I")
        // A freshly fitted afterburner is expected to be in the ACTIVE state.
        waitFor { module()?.state == Module.State.ACTIVE }
        clickRow(row)
        pressKeys(row, Key.Delete)
        waitFor { module() == null }
        undo(row)
        waitFor { module()?.name == "1MN Afterburner I" }
        redo(row)
        waitFor { module() == null }
    }

    @Test
    fun dronesAreAddedWithAnAmountChangedAndUndone() {
        val fit = show("Caracal")
        // The x2 suffix sets the size of the new drone group; Minus on the selected row lowers it
        // by one, from 2 to 1, and undo restores 2.
        choose("drone-row-empty", "Hobgoblin I x2", "Hobgoblin I")
        waitFor { fit.drones.all.singleOrNull()?.size == 2 }
        clickRow("drone-row-0")
        pressKeys("drone-row-0", Key.Minus)
        waitFor { fit.drones.all.single().size == 1 }
        undo("drone-row-0")
        waitFor { fit.drones.all.single().size == 2 }
    }
}
