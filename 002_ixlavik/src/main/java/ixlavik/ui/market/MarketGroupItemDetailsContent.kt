/*
 * Shows the item types of the displayed market group in a list, with details of the chosen type
 * beneath it. The displayed group comes from state shared through the constructor, and the chosen
 * type lives in local state. The list's callback writes the chosen type and the info pane reads
 * it.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import eve.data.EveItemType

import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.IxlavikTheme

internal class MarketGroupItemDetailsContent(private val  displayedMarketGroupItemState:  MutableState<MarketTreeGroupItem?>) {
  @Composable
  public operator fun invoke(middlePanelScope: BoxScope) {
    // The weights split the height left after spacing 3:2 between list and info pane. For example,
    // 500 px left gives 300 and 200.
    Column(content = {
        val selectedItemType: MutableState<EveItemType?> = remember() {
      // Starts null and has no key, so the chosen type persists when the displayed group changes.
      mutableStateOf(null)
    }
    val marketGroupItem: MarketTreeGroupItem? =  displayedMarketGroupItemState.value
    val types: List<EveItemType>? = remember<List<EveItemType>?>(marketGroupItem) {
      // Recomputed only when marketGroupItem changes; a null group yields a null list.
      displayedMarketGroupItemState.value?.itemTypes
    }
    // Remembered without keys so the callback keeps its identity across recompositions
    val onItemTypeSelected: (EveItemType?) -> Unit = remember() {
      { itemType: EveItemType? -> selectedItemType.value = itemType }
    }
    MarketGroupItemsList(types, displayedMarketGroupItemState.value?.marketGroup, onItemTypeSelected, Modifier.fillMaxWidth().weight(3f))
    EveItemTypeInfo(selectedItemType.value, IxlavikTheme.colors.threePanelScaffold().sideBackground, Modifier.fillMaxWidth().weight(2f))
    },
    verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    horizontalAlignment = Alignment.Start)
  }
}
