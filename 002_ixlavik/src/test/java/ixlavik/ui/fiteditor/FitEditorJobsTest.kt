package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.asDistance
import eve.data.asHitPoints
import org.junit.Assert.assertEquals
import org.junit.Test

class FitEditorJobsTest : FitEditorTestBase() {

    @Test
    fun strategicCruiserSubsystemIsChosenAndUndone() {
        val fit = show("Tengu")
        val kind = SubsystemType.Kind.DEFENSIVE
        val tag = "subsystem-row-${kind.name}"
        val before = fit.requiredSubsystemByKind[kind].type
        val shieldBefore = fit.defenses.shield.hp.value
        choose(tag, "Amplification", "Amplification Node")
        waitFor { fit.requiredSubsystemByKind[kind].type != before }
        assertEquals("Tengu Defensive - Amplification Node", fit.requiredSubsystemByKind[kind].name)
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
        val rangeBefore = asDistance(fit.targeting.targetingRange.value, true)
        clickRow(tag)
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
        val sideEffect = booster().type.sideEffects.single()

        val row = "booster-row-0"
        clickRow(row)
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
        undo("booster-row-empty")
        waitFor { fit.boosters.fitted.size == 1 }
    }
}
