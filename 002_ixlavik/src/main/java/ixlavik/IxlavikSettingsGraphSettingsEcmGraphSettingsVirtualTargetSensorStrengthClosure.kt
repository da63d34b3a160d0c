/*
 * Exposes the vtSensorStrength double of a StoredEcmGraphSettings receiver as a bound mutable
 * property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsEcmGraphSettingsVirtualTargetSensorStrengthClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredEcmGraphSettings::class.java, "vtSensorStrength", "getVtSensorStrength()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredEcmGraphSettings).vtSensorStrength
    }

    /**
     * Widens any Number, so an Int 12 is written as 12.0, while other types throw.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredEcmGraphSettings).vtSensorStrength = (value as Number).toDouble()
    }
}
