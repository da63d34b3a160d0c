package ixlavik.formats

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import ixlavik.StoredCargoItem
import ixlavik.StoredDroneGroup
import ixlavik.StoredFit
import ixlavik.StoredImplant
import ixlavik.StoredBooster
import ixlavik.StoredModule
import ixlavik.fitting.Module

/** The racks in EFT order, with the word of their empty-slot lines ("[Empty Low slot]"). */
private val eftRacks = listOf(
    ModuleSlotType.LOW to "Low",
    ModuleSlotType.MEDIUM to "Med",
    ModuleSlotType.HIGH to "High",
    ModuleSlotType.RIG to "Rig",
)

/**
 * The leading space belongs to the suffix, so it is removed along with it on import.
 */
private const val OFFLINE_SUFFIX = " /OFFLINE"

/**
 * Group 1 is the ship up to the first comma. Group 2 is the rest up to the closing bracket, so fit
 * names may contain commas.
 */
private val headerRegex = Regex("""\[([^,\]]+),(.*)]""")

private val emptySlotRegex = Regex("""\[Empty (\w+) slot]""", RegexOption.IGNORE_CASE)

private val amountRegex = Regex("""(.+) x(\d+)""")

/**
 * The fit as EFT text: the "[Ship, Name]" header, then the low, medium, high and rig racks, the subsystems, and, as
 * [options] say, the drones, implants, boosters and cargo; blocks are separated by an empty line.
 */
fun StoredFit.toEft(eveData: EveData, options: EftExportOptions): String {
    fun name(typeId: Int) = eveData.itemType(typeId).name
    // The header is the first block, and parseEft requires it on the first line.
    val blocks = mutableListOf(listOf("[${eveData.shipType(shipTypeId).name}, $name]"))
    for ((slotType, slotWord) in eftRacks) {
        // Empty slots are written as empty-slot lines, so positions within a rack survive a round
        // trip.
        blocks += rack(slotType).map { module ->
            if (module == null)
                "[Empty $slotWord slot]"
            else
                name(module.typeId) +
                        (module.chargeTypeId?.let { ", ${name(it)}" } ?: "") +
                        (if (module.state == Module.State.OFFLINE) OFFLINE_SUFFIX else "")
        }
    }
    blocks += subsystemTypeIds.map(::name)
    if (options.includeDrones)
        blocks += drones.map { "${name(it.typeId)} x${it.size}" }
    if (options.includeImplants)
        blocks += implants.map { name(it.typeId) }
    if (options.includeBoosters)
        blocks += boosters.map { name(it.typeId) }
    if (options.includeCargo)
        blocks += cargo.map { "${name(it.typeId)} x${it.amount}" }
    // Empty blocks are dropped, so skipped or empty sections leave no extra blank lines.
    return blocks.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") }
}

/**
 * Reads a fit from EFT text; null unless its first non-blank line is a "[Ship, Name]" header with a known ship. Each
 * item goes where its kind goes: modules to the next slot of their rack (empty-slot lines leave a slot empty),
 * subsystems, drones, implants, boosters, and items with an amount (" xN") to the cargo hold. Lines naming no known
 * item are skipped.
 */
fun parseEft(text: String, eveData: EveData): StoredFit? {
    // Blank lines are dropped, so block separators don't affect parsing.
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val header = lines.firstOrNull()?.let { headerRegex.matchEntire(it) } ?: return null
    // The ship name is trimmed because the regex keeps the space around the comma.
    val shipType = eveData.shipTypeByName[header.groupValues[1].trim()] ?: return null

    val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredModule?>() }
    val subsystemTypeIds = mutableListOf<Int>()
    val drones = mutableListOf<StoredDroneGroup>()
    val implants = mutableListOf<StoredImplant>()
    val boosters = mutableListOf<StoredBooster>()
    val cargo = mutableListOf<StoredCargoItem>()
    for (line in lines.drop(1)) {
        val emptySlot = emptySlotRegex.matchEntire(line)
        if (emptySlot != null) {
            val slotWord = emptySlot.groupValues[1]
            // Empty-slot words not in eftRacks are skipped; a known word adds a null to keep the
            // slot position.
            eftRacks.find { it.second.equals(slotWord, ignoreCase = true) }?.let { racks.getValue(it.first).add(null) }
            continue
        }
        // The offline suffix is removed before the amount match so it doesn't end up in the name.
        val offline = line.endsWith(OFFLINE_SUFFIX)
        val item = line.removeSuffix(OFFLINE_SUFFIX)
        val amountMatch = amountRegex.matchEntire(item)
        val amount = amountMatch?.groupValues?.get(2)?.toInt()
        // limit = 2: only the first ", " separates the module from its charge.
        val names = (amountMatch?.groupValues?.get(1) ?: item).split(", ", limit = 2)
        val type = eveData.itemTypeByName[names[0].trim()] ?: continue
        // The order matters: drones go to the drone bay even with an amount, while any other item
        // with an amount goes to cargo, even a module.
        when {
            type is DroneType -> drones += StoredDroneGroup(type.itemId, amount ?: 1)
            amount != null -> cargo += StoredCargoItem(type.itemId, amount)
            type is ModuleType -> {
                // A second name that isn't a known charge leaves the module without one.
                val chargeType = names.getOrNull(1)?.let { eveData.itemTypeByName[it.trim()] } as? ChargeType
                racks.getValue(type.slotType) +=
                    StoredModule(type.itemId, if (offline) Module.State.OFFLINE else null, chargeType?.itemId)
            }
            type is SubsystemType -> subsystemTypeIds += type.itemId
            type is ImplantType -> implants += StoredImplant(type.itemId)
            type is BoosterType -> boosters += StoredBooster(type.itemId)
            else -> cargo += StoredCargoItem(type.itemId, 1)
        }
    }
    return StoredFit(
        fitId = 0,
        name = header.groupValues[2].trim(),
        shipTypeId = shipType.itemId,
        modules = racks,
        subsystemTypeIds = subsystemTypeIds,
        drones = drones,
        cargo = cargo,
        implants = implants,
        boosters = boosters,
    )
}
