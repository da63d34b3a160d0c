/*
 * Wraps the includeWreckingShots flag of a StoredDamageGraphSettings receiver in a bound mutable
 * property reference, reading and writing it directly.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsDamageGraphSettingsIncludeWreckingShotsClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredDamageGraphSettings::class.java, "includeWreckingShots", "getIncludeWreckingShots()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredDamageGraphSettings).includeWreckingShots
    }

    /**
     * A null or non-Boolean value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredDamageGraphSettings).includeWreckingShots = value as Boolean
    }
}
