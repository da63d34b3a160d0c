/*
 * Binds the virtualFitScanResolution double of a StoredLockTimeGraphSettings receiver as a mutable
 * property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IxlavikSettingsGraphSettingsVirtualFitScanResolutionClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredLockTimeGraphSettings::class.java, "virtualFitScanResolution", "getVirtualFitScanResolution()D", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredLockTimeGraphSettings).virtualFitScanResolution
    }

    override fun set(value: Any?) {
        (this.receiver as StoredLockTimeGraphSettings).virtualFitScanResolution = (value as Number).toDouble()
    }
}
