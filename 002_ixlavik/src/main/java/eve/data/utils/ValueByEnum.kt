package eve.data.utils

/**
 * An immutable value for each constant of the enum [K], indexed by the constant's ordinal.
 */
class ValueByEnum<K : Enum<K>, out V>(values: Array<out V>) {

    /**
     * The values, in the order of the enum's constants.
     */
    val values: List<V> = values.toList()

    /**
     * Needs one value per constant, in ordinal order. A shorter array throws for the later
     * constants.
     */
    operator fun get(key: K): V = values[key.ordinal]

    /**
     * Equality ignores K, so maps over different enums with equal values are equal.
     */
    override fun equals(other: Any?) = (other is ValueByEnum<*, *>) && (values == other.values)

    override fun hashCode() = values.hashCode()

    override fun toString() = values.toString()
}

/**
 * Returns a [ValueByEnum] with the value [init] gives for each constant of [K].
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified K : Enum<K>, V> valueByEnum(init: (K) -> V): ValueByEnum<K, V> =
    ValueByEnum(enumValues<K>().map(init).toTypedArray<Any?>() as Array<out V>)
