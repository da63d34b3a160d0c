/*
 * Reads and writes the includeNosferatus flag of a StoredNeutralizationGraphSettings receiver
 * through a bound mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsNeutralizationGraphSettingsIncludeNosferatusClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredNeutralizationGraphSettings::class.java, "includeNosferatus", "getIncludeNosferatus()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredNeutralizationGraphSettings).includeNosferatus
    }

    /**
     * Throws if value is null or not a Boolean, and the stored flag is then left unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredNeutralizationGraphSettings).includeNosferatus = value as Boolean
    }
}
