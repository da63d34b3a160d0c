/*
 * Reads and writes the vtSigRadius double of a StoredDamageGraphSettings receiver through the
 * reference's get and set.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to vtSigRadius; the signature string must match getVtSigRadius.
 */
internal class IxlavikSettingsGraphSettingsDamageGraphSettingsVirtualTargetSignatureRadiusClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredDamageGraphSettings::class.java, "vtSigRadius", "getVtSigRadius()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredDamageGraphSettings).vtSigRadius
    }

    override fun set(value: Any?) {
        (this.receiver as StoredDamageGraphSettings).vtSigRadius = (value as Number).toDouble()
    }
}
