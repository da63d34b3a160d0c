/*
 * Exposes the open flag of a StoredWindowSettingsWithOpenState receiver as a bound mutable
 * property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsWindowSettingsWithOpenStateOpenClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredWindowSettingsWithOpenState::class.java, "open", "getOpen()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredWindowSettingsWithOpenState).open
    }

    /**
     * Throws if value is null or not a Boolean.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredWindowSettingsWithOpenState).open = value as Boolean
    }
}
