package ixlavik.fitting

import androidx.compose.runtime.mutableStateOf
import eve.data.Attribute
import eve.data.EveItemType
import java.util.concurrent.ConcurrentHashMap

/**
 * An item of a fit: the ship, a module, a charge, a group of drones, an implant... wrapping its [type].
 * Compared by identity.
 */
abstract class EveItem<T : EveItemType> internal constructor(val fit: Fit, val type: T) {

    val name: String
        get() = type.name

    /**
     * One property per attribute for the item's life, created on first use and never removed.
     */
    private val properties = ConcurrentHashMap<Attribute<*>, AttributeProperty<*>>()

    /**
     * Every attribute of the type gets its property up front, so propertyOrNull finds it before
     * any modifier runs.
     */
    init {
        for (attributeValue in type.attributeValues)
            property(fit.eveData.attributes[attributeValue.attributeId])
    }

    /**
     * The item's property for the attribute; null if the item's type doesn't have the attribute (and no modifier
     * gave it one).
     */
    fun propertyOrNull(attribute: Attribute<*>): AttributeProperty<*>? = properties[attribute]

    /**
     * The item's property for the attribute, created with the attribute's default value if the type doesn't have it.
     */
    internal fun property(attribute: Attribute<*>): AttributeProperty<*> = properties.getOrPut(attribute) {
        // Values of INT_ATTRIBUTES read as Int, rounded to nearest.
        @Suppress("UNCHECKED_CAST")
        AttributeProperty(
            attribute as Attribute<Any>,
            this,
            type.attributeValues.getDoubleValue(attribute),
            attribute.name in INT_ATTRIBUTES
        )
    }

    /**
     * Set by the engine after each recalculation that includes this item's fit.
     */
    internal val affectedPropertiesState = mutableStateOf(emptySet<AttributeProperty<*>>())

    /**
     * The properties (of this item's fit, or of the fits it is projected on) that this item's modifiers change.
     */
    val affectedProperties: Set<AttributeProperty<*>>
        get() = affectedPropertiesState.value

    internal val allProperties: Collection<AttributeProperty<*>>
        get() = properties.values

    /** The property of the named attribute, null if the type doesn't have it (nor a modifier gave it one). */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> propertyOrNull(name: String): AttributeProperty<V>? =
        fit.engine.attributeOrNull(name)?.let { propertyOrNull(it) } as AttributeProperty<V>?

    /** The property of the named attribute, created with its default value if the type doesn't have it. */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> property(name: String): AttributeProperty<V> = property(fit.engine.attributeOrNull(name)!!) as AttributeProperty<V>

    override fun toString() = name

    private companion object {
        val INT_ATTRIBUTES = setOf("warpScrambleStrength", "mjdShipJumpCap", "virusElementSlots", "maxLockedTargets")
    }
}
