/*
 * Binds the showChanceToJam flag of a StoredEcmGraphSettings receiver as a mutable property
 * reference with direct get and set.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsEcmGraphSettingsShowChanceToJamClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredEcmGraphSettings::class.java, "showChanceToJam", "getShowChanceToJam()Z", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredEcmGraphSettings).showChanceToJam
    }

    /**
     * Only a non-null Boolean passes the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as StoredEcmGraphSettings).showChanceToJam = value as Boolean
    }
}
