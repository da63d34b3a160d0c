package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType

class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {

    private val slotProperties: List<AttributeProperty<Double>> =
        listOf("hiSlots", "medSlots", "lowSlots", "upgradeSlotsLeft", "turretSlotsLeft", "launcherSlotsLeft")
            .map { property(it) }

    /**
     * Whether the module can be fitted to the ship as it is now: its ship restrictions, its rig size, and the ship
     * having a slot (and hardpoint) of its kind.
     */
    fun canFit(moduleType: ModuleType): Boolean {
        val restricted = moduleType.canFitShipGroupIds.isNotEmpty() || moduleType.canFitShipTypeIds.isNotEmpty()
        if (restricted && (type.groupId !in moduleType.canFitShipGroupIds) && (type.itemId !in moduleType.canFitShipTypeIds))
            return false
        val (high, med, low, rig, turrets, launchers) = slotProperties.map { it.value.toInt() }
        val hasSlot = when (moduleType.slotType) {
            ModuleSlotType.HIGH -> high > 0
            ModuleSlotType.MEDIUM -> med > 0
            ModuleSlotType.LOW -> low > 0
            ModuleSlotType.RIG -> (rig > 0) && (moduleType.rigSize == type.fitting.rigSize)
        }
        return hasSlot && when (moduleType.hardpoint) {
            ModuleType.Hardpoint.TURRET -> turrets > 0
            ModuleType.Hardpoint.LAUNCHER -> launchers > 0
            null -> true
        }
    }

    /**
     * The current values of everything [canFit] reads.
     */
    val canFitModuleKeys: List<Any?>
        get() = slotProperties.map { it.value }

    internal fun slotCount(slotType: ModuleSlotType) = slotProperties[slotType.ordinal].value.toInt()

    val jumpDriveConsumptionAmount: AttributeProperty<Double>? get() = propertyOrNull("jumpDriveConsumptionAmount")
    val remoteAssistanceEffectiveness: AttributeProperty<Double> = property("remoteAssistanceImpedance")
    val remoteRepairEffectiveness: AttributeProperty<Double> = property("remoteRepairImpedance")
    val warpCapacitorNeed: AttributeProperty<Double> = property("warpCapacitorNeed")
    val warpSpeed: AttributeProperty<Double> = property("warpSpeedMultiplier")
}

private operator fun <E> List<E>.component6() = this[5]

/**
 * The fit's character, whose attributes its skills and implants modify.
 */
class Character internal constructor(fit: Fit, type: EveItemType) : EveItem<EveItemType>(fit, type) {
    val missileDamageMultiplier: AttributeProperty<Double> = property("missileDamageMultiplier")
}

/**
 * A skill of the fit's character, at the level the fit's skill set gives.
 */
internal class Skill(fit: Fit, type: SkillType) : EveItem<SkillType>(fit, type)

class Charge internal constructor(fit: Fit, type: ChargeType, val module: Module) : EveItem<ChargeType>(fit, type)

class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int, active: Boolean) :
    EveItem<DroneType>(fit, type) {

    internal val sizeState = mutableStateOf(size)
    internal val activeState = mutableStateOf(active)

    val size: Int get() = sizeState.value
    val active: Boolean get() = activeState.value
}

class Implant internal constructor(fit: Fit, type: ImplantType, enabled: Boolean) : EveItem<ImplantType>(fit, type) {
    internal val enabledMutableState = mutableStateOf(enabled)
    val enabledState: State<Boolean> get() = enabledMutableState
    val enabled: Boolean get() = enabledMutableState.value
}

class Booster internal constructor(fit: Fit, type: BoosterType, enabled: Boolean) : EveItem<BoosterType>(fit, type) {
    internal val enabledMutableState = mutableStateOf(enabled)
    val enabledState: State<Boolean> get() = enabledMutableState
    val enabled: Boolean get() = enabledMutableState.value

    internal val sideEffectStates = type.sideEffects.associateWith { mutableStateOf(false) }

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect): Boolean = sideEffectStates.getValue(sideEffect).value

    /**
     * The signed percentage by which the side effect changes its attribute while active.
     */
    fun sideEffectMagnitude(sideEffect: BoosterType.SideEffect): Double =
        property(sideEffect.effect.modifiers.first().sourceAttribute).doubleValue
}

class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type)

class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type)

/**
 * A stack of items in the fit's cargo hold.
 */
class CargoItem internal constructor(val fit: Fit, val type: EveItemType, amount: Int) {
    internal val amountState = mutableStateOf(amount)
    val amount: Int get() = amountState.value
}
