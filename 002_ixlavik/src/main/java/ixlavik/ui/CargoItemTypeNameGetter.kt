/*
 * Singleton function object mapping a cargo item type to its name.
 */
package ixlavik.ui

import eve.data.EveItemType

internal object CargoItemTypeNameGetter : (EveItemType) -> String {
    override fun invoke(itemType: EveItemType): String = itemType.name
}
