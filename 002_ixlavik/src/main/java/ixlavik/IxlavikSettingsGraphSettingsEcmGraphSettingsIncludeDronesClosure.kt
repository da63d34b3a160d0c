/*
 * Exposes the includeDrones flag of a StoredEcmGraphSettings receiver as a bound mutable property
 * reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsEcmGraphSettingsIncludeDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredEcmGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    /**
     * Throws ClassCastException if the bound receiver is not a StoredEcmGraphSettings.
     */
    override fun get(): Any? {
        return (this.receiver as StoredEcmGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (this.receiver as StoredEcmGraphSettings).includeDrones = value as Boolean
    }
}
