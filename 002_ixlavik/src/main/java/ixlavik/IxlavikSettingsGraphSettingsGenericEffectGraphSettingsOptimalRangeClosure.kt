/*
 * Binds the optimal double of a StoredGenericEffectGraphSettings receiver as a mutable property
 * reference with direct reads and writes.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsGenericEffectGraphSettingsOptimalRangeClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredGenericEffectGraphSettings::class.java, "optimal", "getOptimal()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredGenericEffectGraphSettings).optimal
    }

    /**
     * Integers such as 5000 are widened to 5000.0.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredGenericEffectGraphSettings).optimal = (value as Number).toDouble()
    }
}
