/*
 * Wraps a SlotSelectionModel receiver as a zero-argument function whose invocation runs
 * selectLast.
 */
package ixlavik.ui.fiteditor

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectLastReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlotSelectionModel::class.java, "selectLast", "selectLast()Z", 0),
    Function0<Any?> {

    /**
     * Returns selectLast's Boolean boxed as Any?, and the cast throws for other receiver types.
     */
    override fun invoke(): Any? = (receiver as SlotSelectionModel).selectLast()
}
