package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.Attribute
import eve.data.Modifier.Operation
import eve.data.SubsystemType
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Character
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Ship
import ixlavik.fitting.Subsystem
import ixlavik.fitting.TacticalMode
import ixlavik.fitting.activeEffects
import ixlavik.ui.fiteditor.TextAndTooltip
import ixlavik.ui.fiteditor.ValueWithDescription

/**
 * The affected-property sources: given the properties an item's modifiers change, each gives the property of the fit
 * (of its ship, or of the first of its modules, charges or drones) by which the item's bonus of that kind is shown.
 */
private val affectedPropertySources = listOf<@Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?>(
    { f, _ -> PowerOutputEffectSource(f) },
    { f, a -> ShipCpuOutputForDroneMiningAugmentor(f, a) },
    { f, _ -> CommonEffectSourcesTargetingRange(f) },
    { f, _ -> CommonEffectSourcesScanResolution(f) },
    { f, _ -> CommonEffectSourcesInertiaModifier(f) },
    { f, _ -> CommonEffectSourcesWarpSpeed(f) },
    { f, _ -> CommonEffectSourcesWarpCapacitorNeed(f) },
    { f, a -> CommonEffectSourcesJumpDriveConsumptionAmount(f, a) },
    { f, _ -> CommonEffectSourcesEcmResistance(f) },
    { f, _ -> CommonEffectSourcesEnergyWarfareResistance(f) },
    { f, _ -> CommonEffectSourcesTargetPainterResistance(f) },
    { f, _ -> CommonEffectSourcesWeaponDisruptionResistance(f) },
    { f, _ -> CommonEffectSourcesRemoteAssistanceEffectivenessOnSelf(f) },
    { f, _ -> CommonEffectSourcesRemoteRepairEffectivenessOnSelf(f) },
    { f, a -> MissileDpsEffectSource(f, a) },
    { f, a -> MissileDamageMultiplierEffectSource(f, a) },
    { f, a -> MissileVelocityEffectSource(f, a) },
    { f, a -> MissileFlightTimeEffectSource(f, a) },
    { f, a -> MissileExplosionRadiusEffectSource(f, a) },
    { f, a -> MissileExplosionVelocityEffectSource(f, a) },
    { f, a -> ProbeScanTimeEffectSource(f, a) },
    { f, a -> CommonEffectSourcesScanDeviationEffect(f, a) },
    { f, a -> CommonEffectSourcesScanSensorStrengthEffect(f, a) },
    { f, a -> CommonEffectSourcesScanTimeEffect(f, a) },
    { f, a -> RapidDeploymentPropmodSpeedFactorEffect(f, a) },
    { f, a -> CommonEffectSourcesEcmEffectiveness(f, a) },
    { f, a -> CommonEffectSourcesTargetPainterEffectiveness(f, a) },
    { f, a -> CommonEffectSourcesTargetingRangeDampening(f, a) },
    { f, a -> CommonEffectSourcesScanResolutionDampening(f, a) },
    { f, a -> CommonEffectSourcesTargetingDelayAfterDecloaking(f, a) },
    { f, a -> TriageRemoteArmorRepairAmountSource(f, a) },
    { f, a -> ModuleEffectSourcesTriageRemoteShieldBoostAmount(f, a) },
    { f, a -> ModuleEffectSourcesTriageRemoteStructureRepairAmount(f, a) },
    { f, a -> ModuleEffectSourcesTriageRemoteEnergyTransferred(f, a) },
    { f, a -> CommonEffectSourcesDroneSpeed(f, a) },
    { f, a -> CommonEffectSourcesDroneTrackingSpeed(f, a) },
    { f, a -> CommonEffectSourcesDroneWebFactor(f, a) },
)

/** A signed change: "+10%", "-33.3%", "+2". */
private fun signed(value: Double) = value.toDecimalWithPrecisionAtMost(2).let { if (value > 0) "+$it" else it }

/**
 * The change an operation with [value] makes, as the item's bonus is written; a resonance lowered is written as the
 * resistance (its display name) raised.
 */
private fun change(operation: Operation, value: Double, attribute: Attribute<*>): String {
    // Multiplicative operations become a factor that is shown as a percent change. For example,
    // POST_PERCENT 10 gives factor 1.1, shown as +10%.
    val factor = when (operation) {
        Operation.PRE_MUL, Operation.POST_MUL -> value
        // A divisor of 2 gives factor 0.5, which is shown as -50%.
        Operation.PRE_DIV, Operation.POST_DIV -> 1 / value
        Operation.POST_PERCENT -> 1 + value / 100
        // Additive changes return at once, signed, followed by the attribute's unit if it has one.
        // For example, 2 with unit "m" gives "+2 m".
        Operation.MOD_ADD -> return signed(value) + (attribute.unit?.let { " $it" } ?: "")
        // MOD_SUB negates the value first, so 3 is shown as "-3".
        Operation.MOD_SUB -> return signed(-value) + (attribute.unit?.let { " $it" } ?: "")
        // Assignments show the new value without a sign.
        Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> return "= ${value.toDecimalWithPrecisionAtMost(2)}"
    }
    // A POST_MUL of 0.8 on a ...Resonance attribute gives (0.8 - 1) * 100 * -1 = +20%. On any
    // other attribute it gives -20%.
    val percentage = (factor - 1) * 100 * (if (attribute.name.endsWith("Resonance")) -1 else 1)
    return percentage.asPercentageWithPrecisionAtMost(1, withSign = true)
}

/**
 * The bonuses the item applies now to the property's attribute: the values of its modifiers of that attribute.
 */
private fun EveItem<*>.bonusesTo(property: AttributeProperty<*>): List<ValueWithDescription> =
    activeEffects().flatMap { effect ->
        val level = effect.perLevelSkillId?.let { fit.skillLevel(it) } ?: 1
        // The source value is multiplied by the skill level, or by 1 when the effect has no
        // per-level skill. A 5% per-level bonus at level 4 shows as +20%.
        effect.modifiers.filter { it.attribute == property.attribute }.mapNotNull { modifier ->
            propertyOrNull(modifier.sourceAttribute)?.let {
                // Modifiers whose source attribute the item lacks are skipped. The description is
                // the property's display name.
                ValueWithDescription(change(modifier.operation, it.doubleValue * level, modifier.attribute), property.displayName)
            }
        }
    }

/**
 * An item's effect cell: "<bonus> <attribute>" for each bonus it applies to the fit, comma-joined; its bonuses to the
 * attributes named in [excludedAttributeNames] left out. Null if it applies none.
 */
@Composable
private fun displayedItemEffect(fit: Fit, item: EveItem<*>, excludedAttributeNames: Set<String> = emptySet()): TextAndTooltip? {
    // Both the source lookup and the final list read this set.
    val affectedProperties = item.affectedProperties
    // The order sets precedence. Properties picked by the sources come first, but only those the
    // item really affects. Ship and character properties come next, then the rest. distinctBy
    // keeps the first property per attribute.
    val shownProperties = (affectedPropertySources.mapNotNull { it(fit, affectedProperties) }.filter { it in affectedProperties } +
            affectedProperties.filter { (it.item is Ship) || (it.item is Character) } + affectedProperties)
        .distinctBy { it.attribute }
        .filter { it.attribute.name !in excludedAttributeNames }
    // ValueWithDescription is a data class, so distinct drops bonuses that match in both value and
    // description.
    val bonuses = shownProperties.flatMap { item.bonusesTo(it) }.distinct()
    // The text reads like "+5% X, +10% Y". When there are no bonuses, the join is empty, ifEmpty
    // turns it into null, and the whole result is null.
    return effectTextAndTooltip(bonuses, bonuses.joinToString { "${it.value} ${it.description}" }.ifEmpty { null })
}

/**
 * Boosters, implants and tactical modes show every bonus; they pass no exclusions.
 */
@Composable
internal fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? = displayedItemEffect(fit, booster)

@Composable
internal fun displayedImplantEffect(fit: Fit, implant: Implant): TextAndTooltip? = displayedItemEffect(fit, implant)

@Composable
internal fun displayedTacticalModeEffect(fit: Fit, tacticalMode: TacticalMode): TextAndTooltip? =
    displayedItemEffect(fit, tacticalMode)

/** The ship's attributes a subsystem adds to, shown as its fit resources, with the short name of the slots. */
private val subsystemFitResources = mapOf(
    "hiSlots" to "H", "medSlots" to "M", "lowSlots" to "L",
    "turretSlotsLeft" to null, "launcherSlotsLeft" to null, "cpuOutput" to null, "powerOutput" to null,
)

/** The subsystem's bonuses other than its fit resources. */
@Composable
internal fun Fit.displayedSubsystemEffect(subsystem: Subsystem): TextAndTooltip? =
    displayedItemEffect(this, subsystem, subsystemFitResources.keys)

/**
 * The slots (e.g. "+1H +2M +3L"), hardpoints, CPU and powergrid the subsystem adds to the ship.
 */
@Composable
internal fun displayedSubsystemFitResources(subsystemType: SubsystemType): TextAndTooltip? {
    // Only nonzero MOD_ADD changes to the listed attributes count. A modifier whose source value
    // is missing or 0 is dropped.
    val modifiers = subsystemType.effects.flatMap { it.modifiers }
        .filter { (it.operation == Operation.MOD_ADD) && (it.attribute.name in subsystemFitResources) }
        .mapNotNull { modifier -> subsystemType.attributeValues.getDoubleValueOrNull(modifier.sourceAttribute)?.takeIf { it != 0.0 }?.let { modifier to it } }
    // Only slot attributes have a short name, so values 1, 2 and 3 give "+1H", "+2M" and "+3L".
    // Hardpoints, CPU and powergrid map to null and stay out of the text.
    val slots = modifiers.mapNotNull { (modifier, value) -> subsystemFitResources[modifier.attribute.name]?.let { "${signed(value)}$it" } }
    // Every collected change, slots included, goes into the tooltip under its display name, or its
    // raw name when there is none.
    val values = modifiers.map { (modifier, value) ->
        ValueWithDescription(change(modifier.operation, value, modifier.attribute), modifier.attribute.displayName ?: modifier.attribute.name)
    }
    // The slots are joined with spaces. With no slots, the text is the first other resource, and
    // with nothing at all the result is null.
    return effectTextAndTooltip(values, slots.joinToString(" ").ifEmpty { values.firstOrNull()?.value })
}
