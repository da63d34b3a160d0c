/*
 * Reads and writes the includeDrones flag of a StoredOptionalDronesGraphSettings receiver via a
 * bound mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The reference name is includeDrones, matching the field the accessors touch.
 */
internal class IxlavikSettingsGraphSettingsIncludeRepairBotsClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (this.receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
