/*
 * Reads and writes the effect double of a StoredGenericEffectGraphSettings receiver through a
 * bound mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsGenericEffectGraphSettingsEffectStrengthClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredGenericEffectGraphSettings::class.java, "effect", "getEffect()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredGenericEffectGraphSettings).effect
    }

    /**
     * A Long 3 passes the Number cast and is stored as 3.0.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredGenericEffectGraphSettings).effect = (value as Number).toDouble()
    }
}
