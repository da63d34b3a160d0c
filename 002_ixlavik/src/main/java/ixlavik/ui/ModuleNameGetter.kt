/*
 * Singleton function object mapping a module type to its name.
 */
package ixlavik.ui

import eve.data.ModuleType

internal object ModuleNameGetter : (ModuleType) -> String {
    override fun invoke(moduleType: ModuleType): String = moduleType.name
}
