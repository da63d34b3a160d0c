/*
 * Binds the vtMaxVelocity double of a StoredDamageGraphSettings receiver as a mutable property
 * reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsDamageGraphSettingsVirtualTargetMaxVelocityClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredDamageGraphSettings::class.java, "vtMaxVelocity", "getVtMaxVelocity()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredDamageGraphSettings).vtMaxVelocity
    }

    /**
     * Accepts any Number and widens it, so an Int 300 is stored as 300.0.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredDamageGraphSettings).vtMaxVelocity = (value as Number).toDouble()
    }
}
