package eve.data.typeid

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType

// Group ids of the game data
private const val REMOTE_SHIELD_BOOSTER = 41
/**
 * The ancillary groups are counted together with the plain ones in the checks below.
 */
private const val ANCILLARY_REMOTE_SHIELD_BOOSTER = 1697
private const val REMOTE_ARMOR_REPAIRER = 325
private const val ANCILLARY_REMOTE_ARMOR_REPAIRER = 1698
private const val REMOTE_HULL_REPAIRER = 585
private const val REMOTE_CAPACITOR_TRANSMITTER = 67
private const val CAPACITOR_BOOSTER_CHARGE = 87

/**
 * Each prefix ends with a space, so a match needs the whole word. "Dread Guristas …" does not
 * start with "Guristas " and is left out.
 */
private val EMPIRE_NAVY_PREFIXES = listOf("Caldari Navy ", "Republic Fleet ", "Imperial Navy ", "Federation Navy ")
private val LOW_TIER_PIRATE_PREFIXES = listOf("Guristas ", "Angel ", "Blood ", "Sansha ", "Serpentis ")

/** Whether the type is a faction item of an empire navy ("Caldari Navy …", "… Navy Issue"). */
fun EveData.isEmpireNavyFactionItem(itemType: EveItemType): Boolean =
    (itemType.metaGroupId == metaGroups.faction.id) &&
            (EMPIRE_NAVY_PREFIXES.any { itemType.name.startsWith(it) } || itemType.name.endsWith(" Navy Issue"))

/** Whether the type is a faction item of a basic pirate line ("Guristas …", not "Dread Guristas …"). */
fun EveData.isLowTierPirateFactionItem(itemType: EveItemType): Boolean =
    (itemType.metaGroupId == metaGroups.faction.id) && LOW_TIER_PIRATE_PREFIXES.any { itemType.name.startsWith(it) }

/**
 * Matches the plain and the ancillary group alike, so callers treat both kinds the same.
 */
fun EveData.isRemoteArmorRepairerInclAncillary(itemType: EveItemType): Boolean =
    itemType.groupId == REMOTE_ARMOR_REPAIRER || itemType.groupId == ANCILLARY_REMOTE_ARMOR_REPAIRER

fun EveData.isRemoteShieldBoosterInclAncillary(itemType: EveItemType): Boolean =
    itemType.groupId == REMOTE_SHIELD_BOOSTER || itemType.groupId == ANCILLARY_REMOTE_SHIELD_BOOSTER

fun EveData.isRemoteCapacitorTransmitter(itemType: EveItemType): Boolean =
    itemType.groupId == REMOTE_CAPACITOR_TRANSMITTER

/**
 * Matches only the remote hull repairer group.
 */
fun EveData.isRemoteStructureRepairer(itemType: EveItemType): Boolean = itemType.groupId == REMOTE_HULL_REPAIRER

/**
 * Decided by the charge's group alone.
 */
fun ChargeType.isCapBooster(): Boolean = groupId == CAPACITOR_BOOSTER_CHARGE
