/*
 * Supplies an implant type's short display name, delegating entirely to shortName.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import eve.data.ImplantType
import ixlavik.ui.shortName

internal object ImplantSlotNameContent : @Composable (ImplantType) -> String {

    @Composable
    override fun invoke(type: ImplantType): String {
        return shortName(type)
    }
}
