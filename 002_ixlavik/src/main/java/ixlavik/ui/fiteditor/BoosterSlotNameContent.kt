/*
 * Supplies a booster type's display label by returning its name.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import eve.data.BoosterType

private object BoosterSlotNameContent {
    @Composable
    operator fun invoke(it: BoosterType) = it.name
}
