/*
 * Gives read and write access to the showVolley flag of a StoredDamageGraphSettings receiver
 * through a bound mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The descriptor ends in Z, the JVM code for boolean.
 */
internal class IxlavikSettingsGraphSettingsDamageGraphSettingsShowVolleyClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredDamageGraphSettings::class.java, "showVolley", "getShowVolley()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredDamageGraphSettings).showVolley
    }

    override fun set(value: Any?) {
        (this.receiver as StoredDamageGraphSettings).showVolley = value as Boolean
    }
}
