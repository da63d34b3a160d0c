package ixlavik.fitting

import androidx.compose.runtime.mutableStateOf
import eve.data.ModuleSlotType
import eve.data.ModuleType

class Module internal constructor(
    fit: Fit,
    type: ModuleType,
    val slotType: ModuleSlotType,
    val slotIndex: Int,
    state: State,
) : EveItem<ModuleType>(fit, type) {

    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    internal val stateState = mutableStateOf(state)
    internal val chargeState = mutableStateOf<Charge?>(null)

    val state: State get() = stateState.value

    val active: Boolean get() = state >= State.ACTIVE

    val loadedCharge: Charge? get() = chargeState.value

}
