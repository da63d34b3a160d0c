package ixlavik.ui

import eve.data.ModuleType

/**
 * A single shared instance, so it compares equal wherever passed.
 */
internal object ModuleNameGetter : (ModuleType) -> String {
    override fun invoke(receiver: ModuleType): String = receiver.name
}
