package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

// Shows the ship's CPU output when the augmentor affects the mining amount or cycle time of any drone
internal val ShipCpuOutputForDroneMiningAugmentor: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val miningDronesAffected = fit.drones.all.firstNotNullOfOrNull {
            // Acts as an any() check; drones without a mining amount are skipped.
            it.miningAmount?.takeIf { it in affectedProperties }
        } != null
        val miningDroneDurationAffected = fit.drones.all.firstNotNullOfOrNull {
            // Same check for activation duration; with no drones fitted, both checks fail and null
            // is returned.
            it.activationDuration?.takeIf { it in affectedProperties }
        } != null
        if (!miningDronesAffected && !miningDroneDurationAffected) null
        else fit.fitting.cpu.totalProperty
    }
