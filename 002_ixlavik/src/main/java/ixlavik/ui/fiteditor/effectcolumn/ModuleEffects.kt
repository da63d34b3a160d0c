package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import eve.data.SensorType
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import eve.data.typeid.isRemoteCapacitorTransmitter
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import eve.data.typeid.isRemoteStructureRepairer
import eve.data.millisAsTime
import eve.data.millisAsTimeSec
import eve.data.rawAttributeValueToStringWithUnits
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.TextAndTooltip
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable

// The effect column of module and drone rows. The `fit` passed along is the fit the row is shown for: the item's own,
// or, in the remote effects sections, the fit the item is projected on.

/** The property's current value with its unit: times in seconds, percentages with their sign. */
internal fun AttributeProperty<*>.displayValue(): String = when (attribute.unit) {
    "ms" -> millisAsTimeSec(doubleValue)
    "%" -> doubleValue.asPercentageWithPrecisionAtMost(1, withSign = true)
    else -> rawAttributeValueToStringWithUnits(doubleValue, attribute)
}

/**
 * Falls back to the attribute's raw name when it has no display name.
 */
internal val AttributeProperty<*>.displayName: String
    get() = attribute.displayName ?: attribute.name

/**
 * A null property gives a null row, which the mapNotNull callers then drop.
 */
private fun AttributeProperty<*>?.described() = this?.let { ValueWithDescription(it.displayValue(), it.displayName) }

/**
 * A null value gives a null row; otherwise format turns the value into the text.
 */
private fun Double?.described(description: String, format: (Double) -> String) =
    this?.let { ValueWithDescription(format(it), description) }

/**
 * At most one decimal, then the unit: 12.34 gives "12.3 dps".
 */
private fun Double.withUnit(unit: String) = "${toDecimalWithPrecisionAtMost(1)} $unit"

private fun Module.ValuePerClip<Double>?.described(description: String, format: (Module.ValuePerClip<Double>) -> String) =
    this?.let { ValueWithDescription(format(it), description) }

/** The mined volume per second of [amount] miners of the [MiningInfo]. */
private fun MiningInfo?.minedPerSecond(amount: Int = 1) = this?.takeIf { it.durationMillis > 0 }
    ?.let { (amount * it.volumePerCycle * 1000 / it.durationMillis).withUnit("m³/s") }

/**
 * No row when the residue probability is zero or below.
 */
private fun MiningInfo?.residue() = this?.takeIf { it.residueProbability > 0 }?.let {
    // A probability of 0.34 and a multiplier of 1.5 give "34%" with "residue chance, ×1.5 volume".
    ValueWithDescription(it.residueProbability.fractionAsPercentageWithPrecisionAtMost(1), "residue chance, ×${it.residueVolumeMultiplier.toDecimalWithPrecisionAtMost(2)} volume")
}

/** Whether the module repairs [fit]: a local repairer its own fit, a remote one the fit it is projected on. */
private fun Module.repairs(fit: Fit) = with(this.fit.eveData) {
    // The != works as an exclusive or. A remote repairer repairs only a fit it isn't on, and a
    // local one only its own fit. So the EHP rows appear for a remote repairer on its target and
    // for a local one on its own ship.
    isRemoteArmorRepairerInclAncillary(type) || isRemoteShieldBoosterInclAncillary(type) || isRemoteStructureRepairer(type)
} != (this.fit === fit)

/** Projected on another fit, the amount that fit's resistance lets through; on its own fit, the module's amount. */
private fun Module.isProjectedOn(fit: Fit) = this.fit !== fit

/**
 * What a module can do, in the order it's shown; the first it does is the text of its effect cell.
 */
private val moduleEffectRows = listOf<@Composable (Fit, Module) -> ValueWithDescription?>(
    { f, m -> TotalDpsSource(f, m).described("damage per second") { it.withUnit("dps") } },
    { f, m -> TotalVolleyDamageSource(f, m).described("volley damage") { it.asHitPoints() } },
    // Armor, shield and hull repairers; in EHP of the fit they repair
    { f, m -> ModuleEffectSourcesArmorHpRepairRate(f, m).described("armor repaired per second") { it.asHitpointsPerSecond() } },
    { f, m -> ModuleEffectSourcesArmorEhpRepairRate(f, m)?.takeIf { m.repairs(f) }.described("armor repaired per second") { it.withUnit("EHP/s") } },
    { f, m -> ModuleEffectSourcesArmorHpRepairedPerActivation(f, m).described("armor repaired per activation") { it.asHitPoints() } },
    { f, m -> ModuleEffectSourcesArmorEhpRepairedPerActivation(f, m)?.takeIf { m.repairs(f) }.described("armor repaired per activation") { it.asHitPoints(ehp = true) } },
    { f, m -> ModuleEffectSourcesAncillaryRepairedArmorHpPerClip(f, m).described("armor repaired per clip") { it.value.asHitPoints() } },
    { f, m -> ModuleEffectSourcesAncillaryRepairedArmorEhpPerClip(f, m)?.takeIf { m.repairs(f) }.described("armor repaired per clip") { it.value.asHitPoints(ehp = true) } },
    { f, m -> ModuleEffectSourcesAncillaryArmorRepairerActivationsPerClip(f, m).described("activations per clip") { it.activationsPerClip.toString() } },
    { f, m -> ModuleEffectSourcesAncillaryArmorRepairerTimePerClip(f, m).described("repairing per clip") { millisAsTime(it.clipDurationMillis) } },
    { f, m -> ShieldHpBoostRate(f, m).described("shield boosted per second") { it.asHitpointsPerSecond() } },
    { f, m -> ShieldEhpBoostRate(f, m)?.takeIf { m.repairs(f) }.described("shield boosted per second") { it.withUnit("EHP/s") } },
    { f, m -> ShieldHpBoostedPerActivation(f, m).described("shield boosted per activation") { it.asHitPoints() } },
    { f, m -> ShieldEhpBoostedPerActivation(f, m)?.takeIf { m.repairs(f) }.described("shield boosted per activation") { it.asHitPoints(ehp = true) } },
    { f, m -> ModuleEffectSourcesAncillaryBoostedShieldHpPerClip(f, m).described("shield boosted per clip") { it.value.asHitPoints() } },
    { f, m -> ModuleEffectSourcesAncillaryBoostedShieldEhpPerClip(f, m)?.takeIf { m.repairs(f) }.described("shield boosted per clip") { it.value.asHitPoints(ehp = true) } },
    { f, m -> ModuleEffectSourcesAncillaryShieldBoosterActivationsPerClip(f, m).described("activations per clip") { it.activationsPerClip.toString() } },
    { f, m -> ModuleEffectSourcesAncillaryShieldBoosterTimePerClip(f, m).described("boosting per clip") { millisAsTime(it.clipDurationMillis) } },
    { f, m -> StructureHpRepairRateSource(f, m).described("hull repaired per second") { it.asHitpointsPerSecond() } },
    // Neutralizers, nosferatus and capacitor transmitters; neutralizers and nosferatus after the resistance of the fit
    // they're projected on
    { f, m ->
        if (m.isProjectedOn(f)) ProjectedEnergyNeutralizedPerSecondEffect(f, m).described("neutralized per second, after resistance") { it.asCapacitorEnergyPerSecond() }
        else ModuleEffectSourcesEnergyNeutralizedPerSecondProperty(f, m).described("neutralized per second") { it.asCapacitorEnergyPerSecond() }
    },
    { f, m ->
        if (m.isProjectedOn(f)) ProjectedEnergyNeutralizedEffect(f, m).described("neutralized per activation, after resistance") { it.withUnit("GJ") }
        else ModuleEffectSourcesEnergyNeutralizedProperty(f, m)?.value.described("neutralized per activation") { it.withUnit("GJ") }
    },
    { f, m ->
        if (m.fit.eveData.isRemoteCapacitorTransmitter(m.type))
            // Transmitters are checked first, so even when projected they always read
            // "transferred" and never take the siphon after-resistance value.
            ModuleEffectSourcesEnergyTransferredPerSecondProperty(f, m).described("transferred per second") { it.asCapacitorEnergyPerSecond() }
        else if (m.isProjectedOn(f)) ProjectedEnergySiphonedPerSecondEffect(f, m).described("siphoned per second, after resistance") { it.asCapacitorEnergyPerSecond() }
        else ModuleEffectSourcesEnergyTransferredPerSecondProperty(f, m).described("siphoned per second") { it.asCapacitorEnergyPerSecond() }
    },
    { f, m ->
        if (m.fit.eveData.isRemoteCapacitorTransmitter(m.type))
            // Same order as the per-second row: transmitters first, then projected siphoning, then
            // siphoning on the own fit.
            ModuleEffectSourcesEnergyTransferredProperty(f, m)?.value.described("transferred per activation") { it.withUnit("GJ") }
        else if (m.isProjectedOn(f)) ProjectedEnergySiphonedEffect(f, m).described("siphoned per activation, after resistance") { it.withUnit("GJ") }
        else ModuleEffectSourcesEnergyTransferredProperty(f, m)?.value.described("siphoned per activation") { it.withUnit("GJ") }
    },
    { f, m -> ModuleEffectSourcesCapBoostedPerSecondProperty(f, m).described("capacitor boosted per second") { it.asCapacitorEnergyPerSecond() } },
    // ECM, against the sensors of the fit the row is shown for
    { f, m ->
        ModuleEffectSourcesJamChance(f, m)?.takeIf { SensorType.entries.any { m.ecmStrength[it] != null } }
            .described("chance to jam a ${f.ship.name}") { it.fractionAsPercentageWithPrecisionAtMost(1) }
    },
    { f, m -> ModuleEffectSourcesEcmStrengthTowardFit(f, m).described() },
    { f, m -> ModuleEffectSourcesMiningInfoProperty(f, m).minedPerSecond()?.let { ValueWithDescription(it, "mined per second") } },
    { f, m -> ModuleEffectSourcesMiningResidueProperty(f, m).residue() },
    { f, m -> ModuleEffectSourcesWarpDisruptionStrengthProperty(f, m).described() },
    // Sensor dampeners, weapon disruptors, enhancers and computers
    { f, m -> TargetingRangeBonusSource(f, m).described() },
    { f, m -> ScanResolutionBonusPropertyEffect(f, m).described() },
    { f, m -> TrackingSpeedBonusSource(f, m).described() },
    { f, m -> ModuleEffectSourcesOptimalRangeBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesFalloffBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesMissileVelocityBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesMissileFlightTimeBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesExplosionRadiusBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesExplosionVelocityBonusProperty(f, m).described() },
    { f, m -> SensorStrengthBonusProperty(f, m).described() },
    { f, m -> ScanStrengthBonusProperty(f, m).described() },
    { f, m -> ScanTimeProperty(f, m)?.takeIf { m.scanStrengthBonus != null }.described() },
    { f, m -> TractorVelocitySource(f, m).described() },
    { f, m -> TriageDroneDamageSource(f, m).described() },
    { f, m -> ModuleEffectSourcesCommandBurstDuration(f, m).described() },
    { f, m ->
        ModuleEffectSourcesConsumptionQuantityProperty(f, m)
            ?.let { ValueWithDescription("${it.quantityPerActivation}× ${it.fuelType.name}", "consumed per activation") }
    },
    { f, m -> ModuleEffectSourcesAccessDifficultyBonusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesVirusCoherenceProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesVirusStrengthProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesVirusElementSlotsProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesMjfgRadiusProperty(f, m).described() },
    { f, m -> ModuleEffectSourcesMjfgShipJumpCapProperty(f, m).described() },
    // The loaded probes and bombs
    { _, m -> m.loadedCharge?.takeIf { it.baseScanSensorStrength != null }?.let { ModuleEffectSourcesBaseScanSensorStrength(it).described() } },
    { _, m -> m.loadedCharge?.let { ModuleEffectSourcesBaseScanRange(it).described() } },
    { _, m -> m.loadedCharge?.let { ModuleEffectSourcesMaxScanDeviation(it).described() } },
    { _, m -> m.loadedCharge?.takeIf { it.baseScanSensorStrength != null }?.let { ModuleEffectSourcesProbeScanTimeProperty(it).described() } },
    { _, m -> m.loadedCharge?.let { ModuleEffectSourcesBombExplosionRangeProperty(it).described() } },
)

/**
 * Details shown in the tooltip of a module that does something of [moduleEffectRows].
 */
private val moduleEffectDetailRows = listOf<@Composable (Fit, Module) -> ValueWithDescription?>(
    { _, m -> m.loadedCharge?.takeIf { it.baseScanSensorStrength == null }?.let { ModuleEffectSourcesMissileFlightTimeProperty(it).described() } },
    { _, m -> m.loadedCharge?.let { ModuleEffectSourcesMissileExplosionRadiusProperty(it).described() } },
    { f, m -> ReactivationDelayEffect(f, m).described() },
    { f, m -> ReloadTimeEffect(f, m).described() },
)

/**
 * What a drone group can do, in the order it's shown; the first it does is the text of its effect cell.
 */
private val droneEffectRows = listOf<@Composable (Fit, DroneGroup) -> ValueWithDescription?>(
    { _, g -> g.dps.described("damage per second") { it.withUnit("dps") } },
    { f, g -> droneVolleyDamage(f, g).described("volley damage") { it.asHitPoints() } },
    { f, g -> droneProjectedEnergyNeutralizedPerSecond(f, g).described("neutralized per second, after resistance") { it.asCapacitorEnergyPerSecond() } },
    { f, g -> droneProjectedEnergyNeutralized(f, g).described("neutralized per activation, after resistance") { it.withUnit("GJ") } },
    { f, g -> droneShieldHpBoostRate(f, g).described("shield boosted per second") { it.asHitpointsPerSecond() } },
    { f, g -> droneShieldEhpBoostRate(f, g)?.takeIf { g.fit !== f }.described("shield boosted per second") { it.withUnit("EHP/s") } },
    { f, g -> droneStructureHpRepairRate(f, g).described("hull repaired per second") { it.asHitpointsPerSecond() } },
    { f, g -> droneStructureEhpRepairRate(f, g)?.takeIf { g.fit !== f }.described("hull repaired per second") { it.withUnit("EHP/s") } },
    { f, g ->
        ecmChance(f.targeting.sensors.strength.value)(f, g)?.takeIf { SensorType.entries.any { g.ecmStrength[it] != null } }
            .described("chance to jam a ${f.ship.name}") { it.fractionAsPercentageWithPrecisionAtMost(1) }
    },
    { f, g -> droneMiningResidue(f, g).minedPerSecond(g.size)?.let { ValueWithDescription(it, "mined per second") } },
    { f, g -> droneMiningResidue(f, g).residue() },
    { f, g -> droneSpeedFactorBonus(f, g).described() },
    { f, g -> droneSignatureRadiusBonus(f, g).described() },
    { f, g -> droneTargetingRangeBonus(f, g).described() },
    { f, g -> droneScanResolutionBonus(f, g).described() },
    { f, g -> droneTrackingSpeedBonus(f, g).described() },
    { f, g -> droneOptimalRangeBonus(f, g).described() },
)

/** The first value as the text, and all of them in the tooltip; null if there are none. */
internal fun effectTextAndTooltip(values: List<ValueWithDescription>, text: String? = values.firstOrNull()?.value) =
    text?.let { TextAndTooltip(it) { ValueWithDescriptionTable(values.toTypedArray()) } }

/**
 * The effect cell of a module row: by what the module does, e.g. a weapon's damage per second and volley, a
 * repairer's HP and EHP per second, a neutralizer's GJ per second after resistance, an ECM's chance to jam.
 */
@Composable
internal fun displayedModuleEffect(fit: Fit, module: Module): TextAndTooltip? {
    // Every row runs, in list order, and the first non-null one becomes the cell text. For
    // example, a weapon shows its dps, with its volley in the tooltip.
    val values = moduleEffectRows.mapNotNull { it(fit, module) }
    // Detail rows are added only when some main row exists, so a module with only details has no
    // cell. Coming last, a detail never becomes the text.
    return if (values.isEmpty()) null else effectTextAndTooltip(values + moduleEffectDetailRows.mapNotNull { it(fit, module) })
}

/**
 * The effect cell of a drone group's row, by what the drones do.
 */
@Composable
internal fun displayedDroneEffect(fit: Fit, droneGroup: DroneGroup): TextAndTooltip? =
    effectTextAndTooltip(droneEffectRows.mapNotNull { it(fit, droneGroup) })
