/*
 * Exposes the includeDrones flag of a StoredNeutralizationGraphSettings receiver as a bound
 * mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The getter name and the descriptor Z, for boolean, describe the target property.
 */
internal class IxlavikSettingsGraphSettingsNeutralizationGraphSettingsIncludeDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredNeutralizationGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredNeutralizationGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (this.receiver as StoredNeutralizationGraphSettings).includeDrones = value as Boolean
    }
}
