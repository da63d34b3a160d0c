package ixlavik.ui.market

import androidx.compose.ui.Alignment
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Indexes the bound list; an out-of-range index or non-Alignment element throws.
 */
private class ListGetAlignment(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    List::class.java,
    "get",
    "get(I)Ljava/lang/Object;",
    0
), (Int) -> Alignment {
    override fun invoke(index: Int): Alignment = (boundReceiver as List<*>)[index] as Alignment
}
