package ixlavik

import eve.data.SensorType
import kotlinx.serialization.Serializable

/**
 * The settings of the graphs window's panes. Fields absent from stored data decode to their
 * defaults, so new fields need one.
 */
@Serializable
data class StoredGraphSettings(
    val damage: StoredDamageGraphSettings = StoredDamageGraphSettings(),
    val ecm: StoredEcmGraphSettings = StoredEcmGraphSettings(),
    val neutralization: StoredNeutralizationGraphSettings = StoredNeutralizationGraphSettings(),
    val lockTime: StoredLockTimeGraphSettings = StoredLockTimeGraphSettings(),
    val genericEffect: StoredGenericEffectGraphSettings = StoredGenericEffectGraphSettings(),
    val webs: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetPainting: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetingRangeDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val scanResolutionDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val turretRangeDisruption: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val remoteRepairs: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
)

/**
 * The fields are var so a pane can change them in place; vtSensorStrength and vtSensorType
 * describe the virtual target, 20 radar by default.
 */
@Serializable
data class StoredEcmGraphSettings(
    var includeDrones: Boolean = true,
    var showChanceToJam: Boolean = false, // false = jam strength, true = chance to jam

    // Virtual target params
    var vtSensorStrength: Double = 20.0,
    var vtSensorType: SensorType = SensorType.RADAR,
)

/**
 * A virtual effect drawn over distance: its strength, optimal range and falloff.
 */
@Serializable
data class StoredGenericEffectGraphSettings(
    var effect: Double = 100.0,
    var optimal: Double = 10_000.0,
    var falloff: Double = 10_000.0,
)

/**
 * The settings of a graph whose only option is whether drones are included.
 */
@Serializable
data class StoredOptionalDronesGraphSettings(
    var includeDrones: Boolean = true,
)

/**
 * Nosferatus are included with the neutralizers unless turned off.
 */
@Serializable
data class StoredNeutralizationGraphSettings(
    var includeDrones: Boolean = true,
    var includeNosferatus: Boolean = true,
)

/**
 * The scan resolution of the virtual fit, 300 by default.
 */
@Serializable
data class StoredLockTimeGraphSettings(
    var virtualFitScanResolution: Double = 300.0,
)
