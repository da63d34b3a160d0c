/*
 * Singleton function object mapping a drone type to its name.
 */
package ixlavik.ui

import eve.data.DroneType

internal object DroneTypeNameGetter : (DroneType) -> String {
    override fun invoke(droneType: DroneType): String = droneType.name
}
