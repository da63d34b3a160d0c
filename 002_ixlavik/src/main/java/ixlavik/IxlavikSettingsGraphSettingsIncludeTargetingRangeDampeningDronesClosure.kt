/*
 * Gives get and set access to the includeDrones flag of a StoredOptionalDronesGraphSettings
 * receiver through a bound property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsIncludeTargetingRangeDampeningDronesClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    /**
     * Returns the flag boxed as a Boolean, since get is typed Any?.
     */
    override fun get(): Any? {
        return (this.receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (this.receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
