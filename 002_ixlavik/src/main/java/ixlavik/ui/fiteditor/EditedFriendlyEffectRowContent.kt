/*
 * Renders the editing row for choosing a friendly remote effect. It builds fit-name suggestions
 * from the current fit's friendly effects and merges them with the shared friendly
 * module-and-drone suggestions. It then passes both callbacks unchanged to the selector row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.IxlavikContext

object EditedFriendlyEffectRowContent : EditedRemoteEffectRow<RemoteEffectSelection> {

    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        onRemoteEffectSelected: (RemoteEffectSelection) -> Unit,
        onEditingCancelled: () -> Unit,
    ) = with(scope) {
        // The fit comes from the LocalFit composition local rather than a parameter, so it is
        // whichever fit the surrounding composition provides.
        val fit = LocalFit.current
        val remoteFitsAutoSuggest = rememberRemoteFitsAutoSuggest(fit.friendlyEffects)
        val modulesAndDronesAutoSuggest = IxlavikContext.autoSuggest.friendlyModulesAndDrones
        val effectSelectionAutoSuggest = mergeToEffectSelectionAutoSuggest(remoteFitsAutoSuggest, modulesAndDronesAutoSuggest)
        RemoteEffectSelectorRow(
                hintText = "Fit name, module or drone",
                autoSuggest = effectSelectionAutoSuggest,
                onRemoteEffectSelected = onRemoteEffectSelected,
                onEditingCancelled = onEditingCancelled,
        )
    }
}
