package ixlavik.ui.tournaments

import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition

private val shipLineRegex = Regex("""(.+?)(?: x(\d+))?""")

/**
 * The composition as text: its name, then a line for each of its ships ("Caracal x2").
 */
fun Composition.clipboardText(): String = buildString {
    append(name)
    for (ship in ships) {
        append("\n", IxlavikContext.eveData.shipType(ship.shipTypeId).name)
        if (ship.amount != 1)
            append(" x", ship.amount)
    }
}

/**
 * Reads a composition from the text of [clipboardText]; null unless every line after the first (the name) names a
 * ship, and there is at least one.
 */
fun compositionFromClipboardText(text: String): Composition? {
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.size < 2)
        return null
    val ships = lines.drop(1).map { line ->
        val (shipName, amount) = shipLineRegex.matchEntire(line)!!.destructured
        val shipType = IxlavikContext.eveData.shipTypeByName[shipName] ?: return null
        Composition.Ship(shipType.itemId, amount.toIntOrNull() ?: 1)
    }
    return Composition(lines.first(), ships, tournament = null)
}
