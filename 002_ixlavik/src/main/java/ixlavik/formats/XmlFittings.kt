package ixlavik.formats

import eve.data.DroneType
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import ixlavik.StoredCargoItem
import ixlavik.StoredDroneGroup
import ixlavik.StoredFit
import ixlavik.StoredModule
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/** The rack of each slot word of the game's XML ("low slot 0", "med slot 1"...). */
private val rackBySlotWord = mapOf(
    "low" to ModuleSlotType.LOW,
    "med" to ModuleSlotType.MEDIUM,
    "hi" to ModuleSlotType.HIGH,
    "rig" to ModuleSlotType.RIG,
)

/**
 * Casts every node to Element, so use it only on lists that hold elements alone, such as
 * getElementsByTagName returns.
 */
private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }

/**
 * Reads the fittings file the game client exports: `<fittings><fitting name=…><shipType value=…/><hardware slot=…
 * type=… qty=…/>…</fitting>…</fittings>`. Fittings of an unknown ship are left out, and so are items of unknown
 * types; a file that is not well-formed XML throws, with a message saying what is wrong.
 */
fun parseXmlFittings(input: InputStream, eveData: EveData): List<StoredFit> {
    // Parse errors are not caught here. The import dialog shows their message.
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
    return document.getElementsByTagName("fitting").elements().mapNotNull { fitting ->
        val shipName = fitting.getElementsByTagName("shipType").elements().firstOrNull()?.getAttribute("value")
        // A fitting with no shipType element, or a ship name the data doesn't know, is skipped.
        val shipType = eveData.shipTypeByName[shipName] ?: return@mapNotNull null

        // Every rack gets a list, including racks the XML never mentions, so the stored fit always
        // has all of them.
        val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredModule?>() }
        val subsystemTypeIds = mutableListOf<Int>()
        val drones = mutableListOf<StoredDroneGroup>()
        val cargo = mutableListOf<StoredCargoItem>()
        for (hardware in fitting.getElementsByTagName("hardware").elements()) {
            val type = eveData.itemTypeByName[hardware.getAttribute("type")] ?: continue
            val slot = hardware.getAttribute("slot")
            // A missing or non-numeric qty counts as one.
            val amount = hardware.getAttribute("qty").toIntOrNull() ?: 1
            // The number after the last space is the position in the rack. For example, "med slot
            // 3" gives 3.
            val slotIndex = slot.substringAfterLast(' ').toIntOrNull()
            // Null for "drone bay", "cargo", subsystem slots and unknown slot words.
            val rack = rackBySlotWord[slot.substringBefore(' ')]?.let(racks::getValue)
            when {
                // Items that match no branch are dropped, such as a non-drone in the drone bay or
                // a module in an unknown slot.
                slot == "drone bay" && type is DroneType -> drones += StoredDroneGroup(type.itemId, amount)
                slot == "cargo" -> cargo += StoredCargoItem(type.itemId, amount)
                slot.startsWith("subsystem") && type is SubsystemType -> subsystemTypeIds += type.itemId
                rack != null && slotIndex != null && type is ModuleType -> {
                    // Pads with empty slots so slots may come in any order and gaps stay empty.
                    // For example, "low slot 3" alone gives [null, null, null, module].
                    while (rack.size <= slotIndex)
                        rack.add(null)
                    rack[slotIndex] = StoredModule(type.itemId)
                }
            }
        }
        StoredFit(
            fitId = 0,
            name = fitting.getAttribute("name"),
            shipTypeId = shipType.itemId,
            modules = racks,
            subsystemTypeIds = subsystemTypeIds,
            drones = drones,
            cargo = cargo,
        )
    }
}
