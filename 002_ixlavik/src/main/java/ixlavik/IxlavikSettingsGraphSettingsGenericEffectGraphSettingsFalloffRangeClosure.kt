/*
 * Exposes the falloff double of a StoredGenericEffectGraphSettings receiver as a bound mutable
 * property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsGenericEffectGraphSettingsFalloffRangeClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredGenericEffectGraphSettings::class.java, "falloff", "getFalloff()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredGenericEffectGraphSettings).falloff
    }

    override fun set(value: Any?) {
        (this.receiver as StoredGenericEffectGraphSettings).falloff = (value as Number).toDouble()
    }
}
