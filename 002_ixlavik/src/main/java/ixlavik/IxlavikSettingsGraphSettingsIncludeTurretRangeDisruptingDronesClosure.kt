/*
 * Exposes the includeDrones flag of a StoredOptionalDronesGraphSettings receiver as a bound
 * mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsIncludeTurretRangeDisruptingDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    /**
     * The cast is to non-null Boolean, so passing null throws instead of clearing the flag.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
