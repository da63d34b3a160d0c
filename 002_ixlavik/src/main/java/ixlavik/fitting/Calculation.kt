package ixlavik.fitting

import eve.data.Effect
import eve.data.ModuleState
import eve.data.Modifier
import eve.data.Modifier.Domain
import eve.data.Modifier.Operation
import kotlin.math.exp
import kotlin.math.pow

/**
 * A modifier applied to one property: its [operation] with the [value] its source gives now.
 */
internal class AppliedModifier(val operation: Operation, val penalized: Boolean, val value: () -> Double)

/**
 * The stacking penalty factor of the [n]-th strongest (from 0) penalized modifier of one kind.
 */
internal fun stackingPenaltyFactor(n: Int) = exp(-(n / 2.67).pow(2))

/**
 * The product of multiplicative factors to one attribute, the bonuses and the penalties each stacking-penalized,
 * strongest first.
 */
internal fun stackingPenalizedProduct(factors: List<Double>): Double {
    /**
     * Each factor's excess over 1 is scaled by its rank's penalty (about 0.869 for rank 1, 0.571
     * for rank 2), e.g. [1.1, 1.1] gives 1.1 × (1 + 0.1 × 0.869) ≈ 1.196.
     */
    fun chain(chainFactors: List<Double>) =
        chainFactors.foldIndexed(1.0) { n, product, factor -> product * (1 + (factor - 1) * stackingPenaltyFactor(n)) }
    /**
     * Bonuses and penalties are chained separately, each strongest first: bonuses descending,
     * penalties ascending. A factor of exactly 1 is dropped.
     */
    return chain(factors.filter { it > 1 }.sortedDescending()) * chain(factors.filter { it < 1 }.sorted())
}

/**
 * The [base] value of an attribute with the [modifiers] applied, operation by operation in the game's order; the
 * penalized multiplicative ones to a non-[stackable] attribute with the stacking penalty.
 */
internal fun modifiedValue(base: Double, stackable: Boolean, modifiers: List<AppliedModifier>): Double {
    var value = base
    // Operations apply in their enum's declaration order, each one once with all its modifiers.
    for ((operation, ofOperation) in modifiers.groupBy { it.operation }.toSortedMap()) {
        value = when (operation) {
            // An assignment discards the value so far; with several, the last in the list wins.
            Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> ofOperation.last().value()
            Operation.MOD_ADD -> value + ofOperation.sumOf { it.value() }
            Operation.MOD_SUB -> value - ofOperation.sumOf { it.value() }
            else -> {
                // Only penalized modifiers on a non-stackable attribute get the stacking penalty;
                // the rest multiply plainly.
                val (penalized, free) = ofOperation.partition { it.penalized && !stackable }
                fun factors(modifiers: List<AppliedModifier>) = modifiers.map {
                    val modifierValue = it.value()
                    when (operation) {
                        // A division by 0 counts as a factor of 1.
                        Operation.PRE_DIV, Operation.POST_DIV -> if (modifierValue == 0.0) 1.0 else 1 / modifierValue
                        // A percent of 10 is a factor of 1.1.
                        Operation.POST_PERCENT -> 1 + modifierValue / 100
                        else -> modifierValue
                    }
                }
                value * factors(free).fold(1.0, Double::times) * stackingPenalizedProduct(factors(penalized))
            }
        }
    }
    return value
}

/**
 * The effects of an item that apply in its current state.
 */
internal fun EveItem<*>.activeEffects(): List<Effect> = when (this) {
    is Module -> type.effects.filter { it.state.ordinal <= state.ordinal }
    is DroneGroup -> type.effects.filter { active || (it.state == ModuleState.PASSIVE) }
    is Implant -> if (enabled) type.effects else emptyList()
    is Booster -> if (enabled) type.effects + type.sideEffects.filter { isSideEffectActive(it) }.map { it.effect } else emptyList()
    is Skill -> if (fit.skillLevel(type.itemId) > 0) type.effects else emptyList()
    else -> type.effects
}

/**
 * One recalculation of the [fits]' attribute values: the modifiers on each property are gathered, then each value is
 * computed on demand (a modifier's source value may itself be modified), and kept in the property's `pending` value.
 * Properties of other fits keep their last values.
 */
internal class Calculation(private val pass: Int, private val fits: Set<Fit>) {

    /**
     * Keyed by property identity; each list holds the property's modifiers in collection order.
     */
    private val modifiers = HashMap<AttributeProperty<*>, MutableList<AppliedModifier>>()

    fun run() {
        fits.forEach(::collect)
        for (fit in fits)
            for (item in fit.items)
                // Copied first, because computing a value can create properties (the speed boost's
                // lookups) in the map being iterated.
                item.allProperties.toList().forEach(::valueOf)
    }

    fun valueOf(property: AttributeProperty<*>): Double {
        // A pass of -1 means the property is being computed, so a cycle gets its previous value
        // instead of recursing. Properties of fits outside this calculation keep their last
        // values.
        if ((property.pass == pass) || (property.pass == -1) || (property.item.fit !in fits))
            return property.pending
        property.pass = -1
        property.pending = compute(property)
        property.pass = pass
        return property.pending
    }

    private fun compute(property: AttributeProperty<*>): Double =
        modifiedValue(property.baseValue, property.attribute.stackable, modifiers[property] ?: emptyList())

    /** The properties each item's modifiers change. */
    val affectedProperties = HashMap<EveItem<*>, MutableSet<AttributeProperty<*>>>()

    private fun add(property: AttributeProperty<*>, modifier: AppliedModifier, source: EveItem<*>) {
        modifiers.getOrPut(property) { mutableListOf() } += modifier
        affectedProperties.getOrPut(source) { mutableSetOf() } += property
    }

    private fun collect(fit: Fit) {
        for (item in fit.items)
            for (effect in item.activeEffects())
                // Projected effects reach only other fits, through those fits' remote effects.
                if (effect.projected == null)
                    apply(item, effect, fit, null, 1)
        for (module in fit.modules.all) {
            // The speed boost is added by code as a percent of speedFactor × speedBoostFactor /
            // mass. It is read at compute time, so the modified mass counts, and it is never
            // penalized.
            if (module.active && module.type.effects.any { it.name == "speedBoost" }) {
                val ship = fit.ship
                add(ship.property<Double>("maxVelocity"), AppliedModifier(Operation.POST_PERCENT, false) {
                    valueOf(module.property<Double>("speedFactor")) * valueOf(module.property<Double>("speedBoostFactor")) /
                            valueOf(ship.property<Double>("mass"))
                }, module)
            }
        }
        for (remoteEffect in fit.hostileEffects + fit.friendlyEffects) {
            if (!remoteEffect.enabled)
                continue
            // Only active modules and drones of an enabled remote effect count; a drone group
            // applies once per drone.
            val sources = remoteEffect.affectingModules.filter { it.active } +
                    remoteEffect.affectingDrones.filter { it.active }
            for (source in sources) {
                for (effect in source.activeEffects())
                    if ((effect.projected != null) && (effect.projected == remoteEffect.projection))
                        apply(source, effect, fit, remoteEffect, (source as? DroneGroup)?.size ?: 1)
            }
        }
    }

    /**
     * Applies the modifiers of [source]'s [effect] to the items of [fit] ([source]'s own fit, or the fit it is
     * projected on by [remoteEffect]), [times] times (a group of drones).
     */
    private fun apply(source: EveItem<*>, effect: Effect, fit: Fit, remoteEffect: Fit.RemoteEffect?, times: Int) {
        // The skill level comes from the source's fit, also for projected effects. Level 0
        // disables the effect; an effect with no per-level skill counts as level 1.
        val level = effect.perLevelSkillId?.let { source.fit.skillLevel(it) } ?: 1
        if (level == 0)
            return
        // Only these sources are stacking-penalized; skills, implants, the ship and the rest are
        // not.
        val penalized = (source is Module) || (source is Charge) || (source is DroneGroup)
        for (modifier in effect.modifiers) {
            val sourceProperty = source.property(modifier.sourceAttribute)
            // The target ship's resonance; null means the modifier is not scaled.
            val resonance = remoteEffect?.let { resonance(fit, it.hostile, modifier) }
            // Evaluated when the target is computed, so the source's own modified value is used.
            val applied = AppliedModifier(modifier.operation, penalized) {
                val value = valueOf(sourceProperty) * level
                if (resonance == null) value else scaledByResonance(modifier.operation, value, valueOf(resonance))
            }
            for (target in targets(modifier, source, fit)) {
                // The ship and the character get the attribute created if missing; other targets
                // without it are skipped.
                val property = if ((target is Ship) || (target is Character)) target.property(modifier.attribute)
                    else target.propertyOrNull(modifier.attribute) ?: continue
                // Added once per drone, so each drone counts separately in the stacking penalty.
                repeat(times) { add(property, applied, source) }
            }
        }
    }

    private fun targets(modifier: Modifier, source: EveItem<*>, fit: Fit): List<EveItem<*>> {
        val skillId = modifier.requiredSkillId
        val charges = fit.modules.all.mapNotNull { it.loadedCharge }
        val candidates = when (modifier.domain) {
            Domain.SELF -> listOf(source)
            Domain.SHIP -> listOf(fit.ship)
            // With a required skill, the character domain means the fit's modules, charges and
            // drones that need that skill.
            Domain.CHARACTER -> if (skillId == null) listOf(fit.character) else fit.modules.all + charges + fit.drones.all
            Domain.OTHER -> listOfNotNull((source as? Module)?.loadedCharge ?: (source as? Charge)?.module)
            Domain.MODULES -> fit.modules.all
            Domain.CHARGES -> charges
            Domain.DRONES -> fit.drones.all
            Domain.IMPLANTS -> fit.implants.fitted + fit.boosters.fitted
        }
        // The skill match includes prerequisites, since requiredSkillIds includes them.
        return candidates.filter { item ->
            ((skillId == null) || (skillId in fit.engine.requiredSkillIds(item.type))) &&
                    ((modifier.groupId == null) || (item.type.groupId == modifier.groupId))
        }
    }

    /**
     * The target's resonance that scales a projected modifier: a hostile one by the resistance to its kind of
     * electronic warfare, a friendly one by the remote assistance impedance.
     */
    private fun resonance(fit: Fit, hostile: Boolean, modifier: Modifier): AttributeProperty<*>? {
        val name = when {
            // Friendly effects always scale by the impedance, and hostile ones on modules or
            // charges by weapon disruption resistance. Other hostile attributes that are not
            // listed get no scaling.
            !hostile -> "remoteAssistanceImpedance"
            (modifier.domain == Domain.MODULES) || (modifier.domain == Domain.CHARGES) -> "weaponDisruptionResistance"
            else -> when (modifier.attribute.name) {
                "maxVelocity" -> "stasisWebifierResistance"
                "maxTargetRange", "scanResolution" -> "sensorDampenerResistance"
                "signatureRadius" -> "targetPainterResistance"
                else -> return null
            }
        }
        return fit.ship.property<Double>(name)
    }
}

/**
 * A projected modifier's value, with only the [resonance] fraction of its effect.
 */
internal fun scaledByResonance(operation: Operation, value: Double, resonance: Double) = when (operation) {
    // E.g. a factor of 0.5 at resonance 0.6 becomes 1 + (−0.5 × 0.6) = 0.7.
    Operation.PRE_MUL, Operation.POST_MUL -> 1 + (value - 1) * resonance
    // Scaled as the reciprocal, since modifiedValue then divides: dividing by 2 at resonance 0.6
    // gives 1 / (1 + (0.5 − 1) × 0.6) ≈ 1.43, a net factor of 0.7.
    Operation.PRE_DIV, Operation.POST_DIV -> 1 / (1 + (1 / value - 1) * resonance)
    Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> value
    else -> value * resonance
}
