package ixlavik.ui

import eve.data.ShipType

/**
 * A single shared instance, so it compares equal wherever passed.
 */
internal object ShipTypeNameGetter : (ShipType) -> String {
    override fun invoke(receiver: ShipType): String = receiver.name
}
