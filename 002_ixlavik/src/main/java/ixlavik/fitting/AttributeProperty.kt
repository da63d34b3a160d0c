package ixlavik.fitting

import androidx.compose.runtime.mutableDoubleStateOf
import eve.data.Attribute
import kotlin.math.roundToInt

/**
 * The current, modified value of one attribute of one item. One instance per (item, attribute) for the item's whole
 * life; the engine updates its value in place, so it can be used as a key and compared by identity.
 */
class AttributeProperty<T : Any> internal constructor(
    val attribute: Attribute<T>,
    internal val item: EveItem<*>,
    internal val baseValue: Double,
    private val isInt: Boolean,
) {

    /**
     * Compose state, so readers of doubleValue recompose when a recalculation publishes a new
     * value.
     */
    private val state = mutableDoubleStateOf(baseValue)

    /**
     * The value computed by the engine's current recalculation; published into [state] at its end.
     */
    internal var pending = baseValue

    /**
     * The recalculation in which [pending] was computed; -1 while it is being computed.
     */
    internal var pass = 0

    val doubleValue: Double
        get() = state.doubleValue

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = (if (isInt) doubleValue.roundToInt() else doubleValue) as T

    /**
     * Called by the engine only after a whole recalculation, so readers see a fit's new values
     * together.
     */
    internal fun publish() {
        if (state.doubleValue != pending)
            state.doubleValue = pending
    }

    override fun toString() = "${attribute.name}=$doubleValue"

}
