/*
 * Binds the includeDrones flag of a StoredOptionalDronesGraphSettings receiver as a mutable
 * property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsIncludeTargetPaintingDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    /**
     * Throws if value is null or not a Boolean, and otherwise overwrites the flag.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
