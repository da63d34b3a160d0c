/*
 * Binds a SlotSelectionModel receiver into a zero-argument function that calls selectFirst each
 * time it is invoked.
 */
package ixlavik.ui.fiteditor

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectFirstReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlotSelectionModel::class.java, "selectFirst", "selectFirst()Z", 0),
    Function0<Any?> {

    /**
     * A receiver that is not a SlotSelectionModel fails here with ClassCastException.
     */
    override fun invoke(): Any? = (receiver as SlotSelectionModel).selectFirst()
}
