/*
 * Exposes the includeDrones flag of a StoredDamageGraphSettings receiver as a bound, mutable,
 * zero-argument property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsDamageGraphSettingsIncludeDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredDamageGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredDamageGraphSettings).includeDrones
    }

    /**
     * Throws if value is null or not a Boolean.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredDamageGraphSettings).includeDrones = value as Boolean
    }
}
