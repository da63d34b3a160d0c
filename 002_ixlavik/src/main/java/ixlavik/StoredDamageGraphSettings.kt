package ixlavik

import kotlinx.serialization.Serializable

/**
 * Fields absent from stored data decode to these defaults, so new fields need one.
 */
@Serializable
data class StoredDamageGraphSettings(
    // Damage over Time
    var showVolley: Boolean = false, // false = Sustain, true = Burst

    // Graph params
    var includeDrones: Boolean = true,
    var includeWreckingShots: Boolean = false,

    // Velocity and Tracking params
    var vtSigRadius: Double = 200.0,
    var vtMaxVelocity: Double = 500.0
)
