/*
 * Singleton function object mapping a ship type to its name.
 */
package ixlavik.ui

import eve.data.ShipType

internal object ShipTypeNameGetter : (ShipType) -> String {
    override fun invoke(shipType: ShipType): String = shipType.name
}
