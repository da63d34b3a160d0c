/*
 * Binds the vtSensorType field, a SensorType, of a StoredEcmGraphSettings receiver as a mutable
 * property reference.
 */
package ixlavik

import eve.data.SensorType

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The descriptor names the return type by its JVM internal class name, eve/data/SensorType.
 */
internal class IxlavikSettingsGraphSettingsEcmGraphSettingsVirtualTargetSensorTypeClosure(receiver: Any?) : MutablePropertyReference0Impl(receiver, StoredEcmGraphSettings::class.java, "vtSensorType", "getVtSensorType()Leve/data/SensorType;", 0) {
    override fun get(): Any? {
        return (this.receiver as StoredEcmGraphSettings).vtSensorType
    }

    override fun set(value: Any?) {
        (this.receiver as StoredEcmGraphSettings).vtSensorType = value as SensorType
    }
}
