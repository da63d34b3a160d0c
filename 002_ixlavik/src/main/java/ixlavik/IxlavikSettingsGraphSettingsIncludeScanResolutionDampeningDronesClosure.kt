/*
 * Exposes the includeDrones flag of a StoredOptionalDronesGraphSettings receiver as a bound
 * mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsIncludeScanResolutionDampeningDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    /**
     * The receiver is cast on each call rather than at construction, so a wrong receiver type
     * fails only at get or set.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
