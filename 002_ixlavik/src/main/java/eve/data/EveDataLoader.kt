package eve.data

/*
 * The data file, resource eve/data.json, holds: "attributes" ({id, name, dn: display name, unit, def: default value,
 * pen: stacking-penalized, low: low is good}); "marketGroups" ({id, p: parent id, name, icon}); "types"; "pirateSets"
 * ({name, grade, types: ids in slot order}); and the ids of the auxiliary ship and of three market groups.
 * A type: {id, k: kind, name, g: group id, mg: market group id, meta: meta group id, icon, vol, cap, traits, desc,
 * req: [[skill id, level]...], a: {attribute name: value}, fx: [effects]}, plus per kind: module "slot"
 * (high/med/low/rig) and "hp" (turret/launcher); subsystem "sub" (core/defensive/offensive/propulsion) and "ship";
 * mode "mode" (defense/sharpshooter/propulsion) and "ship"; booster "side" (side effects, as effects). Kinds: ship,
 * module, charge, drone, implant, booster, subsystem, mode, skill, char (the character), item. Values are raw (m, ms,
 * mm, GJ, HP, m³); resonances are 1 − resistance. Slots, hardpoints, needs, rig size, charge groups, implant and
 * booster slots etc. are read from the types' attributes (hiSlots, cpu, rigSize, chargeGroup1, implantness...).
 * An effect: {n: name, s: state it needs (passive (default), online, active, overload), p: hostile/friendly if
 * projected, lvl: skill id whose level multiplies the source values (a skill's effects: its own), m: modifiers}.
 * A modifier: [domain, attribute, operation, source attribute of the effect's item], the domain one of self, ship,
 * char, other (a module's charge / a charge's module), modules, charges, drones, implants, optionally narrowed
 * with ":skill=<id>" (items requiring that skill) or ":group=<id>"; of a projected effect, the target's. Operations:
 * preAssign, preMul, preDiv, modAdd, modSub, postMul, postDiv, postPercent, postAssign.
 * Effects the engine codes itself (reading the item's attributes), beside their modifiers: turretFire,
 * missileLaunching, droneAttack (damage), shieldBoosting, fueledShieldBoosting, armorRepair (local repair),
 * remoteShieldBoost, remoteArmorRepair, remoteHullRepair, remoteEnergyTransfer (friendly), energyNeutralizer,
 * energyNosferatu, ecm (hostile), capacitorBooster, speedBoost (maxVelocity +speedFactor% × speedBoostFactor / mass),
 * miningLaser.
 */

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
private class DataFile(
    val attributes: List<AttributeData>,
    val marketGroups: List<MarketGroupData>,
    val types: List<TypeData>,
    val pirateSets: List<PirateSetData>,
    val auxiliaryShip: Int,
    val boosters: Int,
    val filaments: Int,
    val attributeEnhancers: Int,
)

@Serializable
private class AttributeData(
    val id: Int, val name: String, val dn: String? = null, val unit: String? = null, val def: Double = 0.0,
    val pen: Boolean = false, val low: Boolean = false,
)

@Serializable
private class MarketGroupData(val id: Int, val p: Int? = null, val name: String, val icon: Int? = null)

@Serializable
private class PirateSetData(val name: String, val grade: ImplantGrade, val types: List<Int>)

@Serializable
private class EffectData(
    val n: String, val s: String = "passive", val p: String? = null, val lvl: Int? = null,
    val m: List<List<String>> = emptyList(),
)

@Serializable
private class TypeData(
    val id: Int, val k: String, val name: String, val g: Int, val mg: Int? = null, val meta: Int? = null,
    val icon: Int? = null, val vol: Double = 0.0, val cap: Double = 0.0, val traits: String? = null,
    val desc: String? = null, val req: List<List<Int>> = emptyList(), val a: Map<String, Double> = emptyMap(),
    val fx: List<EffectData> = emptyList(), val slot: String? = null, val hp: String? = null,
    val sub: String? = null, val mode: String? = null, val ship: Int? = null, val side: List<EffectData> = emptyList(),
)

internal object EveDataLoader {

    /**
     * "preAssign" becomes "PRE_ASSIGN", and "postPercent" becomes "POST_PERCENT".
     */
    private fun String.toEnumName() = replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()

    fun load(): EveData {
        // A missing resource fails here with a NullPointerException.
        val text = EveData::class.java.getResource("/eve/data.json")!!.readText()
        // With the default Json configuration, a key the data classes do not declare fails
        // decoding.
        val file = Json.decodeFromString<DataFile>(text)
        val attributes = Attributes(file.attributes.map {
            // Both flags are passed negated: "pen": true and "low": true each arrive as false.
            Attribute<Double>(it.id, it.name, it.dn, it.unit, it.def, !it.pen, !it.low)
        })

        // An effect's own "lvl" takes precedence. skillId is passed only for skills, so their
        // effects scale with their own level.
        fun effect(data: EffectData, skillId: Int?) = Effect(
            name = data.n,
            state = ModuleState.valueOf(data.s.uppercase()),
            projected = data.p?.let { Projection.valueOf(it.uppercase()) },
            perLevelSkillId = data.lvl ?: skillId,
            modifiers = data.m.map { (domain, attribute, operation, source) ->
                val filter = domain.substringAfter(':', "")
                // A modifier list shorter than four fails the destructuring. "char" is matched by
                // prefix because its enum name differs. A domain without ':' gives an empty filter
                // and so no skill or group. For example, "ship:skill=3300" gives requiredSkillId
                // 3300 and groupId null. takeIf keeps a value only where the prefix was present. A
                // non-numeric id throws.
                Modifier(
                    domain = if (domain.startsWith("char")) Modifier.Domain.CHARACTER
                        else Modifier.Domain.valueOf(domain.substringBefore(':').uppercase()),
                    requiredSkillId = filter.removePrefix("skill=").takeIf { it != filter }?.toInt(),
                    groupId = filter.removePrefix("group=").takeIf { it != filter }?.toInt(),
                    attribute = attributes[attribute],
                    operation = Modifier.Operation.valueOf(operation.toEnumName()),
                    sourceAttribute = attributes[source],
                )
            }
        )

        // This is filled as ship types are built, so subsystems and modes can look up their hull.
        val ships = mutableMapOf<Int, ShipType>()
        // false sorts before true and the sort is stable, so all ships are built first and every
        // other type keeps its file order.
        val itemTypes = file.types.sortedBy { it.k != "ship" }.map { data ->
            val base = EveItemType(
                itemId = data.id, name = data.name, groupId = data.g, marketGroupId = data.mg, metaGroupId = data.meta,
                iconId = data.icon, isIconRendering = (data.k == "ship") || (data.k == "drone"), traits = data.traits,
                description = data.desc, volume = data.vol, capacity = data.cap,
                requiredSkills = data.req.map { (skillId, level) -> SkillRequirement(skillId, level) },
                attributeValues = AttributeValues(data.a.map { (name, value) -> AttributeValue(attributes[name].id, value) }),
                effects = data.fx.map { effect(it, if (data.k == "skill") data.id else null) },
            )
            // These helpers give null or leave out entries where the type lacks the attribute.
            // toInt truncates any fraction.
            fun value(name: String) = base.attributeValues.getDoubleValueOrNull(attributes[name])
            fun int(name: String) = value(name)?.toInt()
            fun ints(vararg names: String) = names.mapNotNull { int(it) }
            when (data.k) {
                "ship" -> ShipType(
                    base,
                    ShipType.Fitting(
                        slots = ShipType.Slots(int("hiSlots") ?: 0, int("medSlots") ?: 0, int("lowSlots") ?: 0, int("upgradeSlotsLeft") ?: 0),
                        turretHardpoints = int("turretSlotsLeft") ?: 0,
                        launcherHardpoints = int("launcherSlotsLeft") ?: 0,
                        rigSize = int("rigSize"),
                    )
                ).also { ships[it.itemId] = it }
                "module" -> ModuleType(
                    base,
                    slotType = ModuleSlotType.entries.first { it.name.startsWith(data.slot!!.uppercase()) },
                    hardpoint = data.hp?.let { ModuleType.Hardpoint.valueOf(it.uppercase()) },
                    rigSize = int("rigSize"),
                    powerNeed = value("power"),
                    cpuNeed = value("cpu"),
                    calibrationNeed = value("upgradeCost"),
                    chargeGroupIds = ints("chargeGroup1", "chargeGroup2"),
                    chargeSize = int("chargeSize"),
                    maxGroupFitted = int("maxGroupFitted"),
                    canFitShipGroupIds = ints("canFitShipGroup01", "canFitShipGroup02"),
                    canFitShipTypeIds = ints("canFitShipType1"),
                )
                "charge" -> ChargeType(base, int("chargeSize"))
                "drone" -> DroneType(base, value("droneBandwidthUsed") ?: 0.0)
                "implant" -> ImplantType(
                    base, int("implantness")!!,
                    ints("perceptionBonus", "memoryBonus", "willpowerBonus", "intelligenceBonus", "charismaBonus").firstOrNull()
                )
                "booster" -> BoosterType(base, int("boosterness")!!, data.side.map {
                    // The penalized attribute is that of the first modifier, so a side effect
                    // without modifiers throws here.
                    val sideEffect = effect(it, null)
                    BoosterType.SideEffect(sideEffect.modifiers.first().attribute, sideEffect)
                })
                "subsystem" -> SubsystemType(base, SubsystemType.Kind.valueOf(data.sub!!.uppercase()), ships.getValue(data.ship!!))
                "mode" -> TacticalModeType(base, TacticalModeType.Kind.valueOf(data.mode!!.uppercase()), ships.getValue(data.ship!!))
                "skill" -> SkillType(base)
                "char", "item" -> base
                else -> throw IllegalArgumentException("Unknown kind ${data.k} of ${data.name}")
            }
        }
        // Every pirate-set id must be an implant type, or the cast throws.
        val itemTypeById = itemTypes.associateBy { it.itemId }
        val pirateSets = file.pirateSets.map { set ->
            PirateImplantSet(set.name, set.grade, set.types.map { itemTypeById.getValue(it) as ImplantType })
        }
        val marketGroups = MarketGroups(
            file.marketGroups.map { MarketGroup(it.id, it.p, it.name, it.icon) },
            itemTypes, file.boosters, file.filaments, file.attributeEnhancers
        )
        return EveData(attributes, marketGroups, itemTypes, pirateSets, file.auxiliaryShip)
    }
}
