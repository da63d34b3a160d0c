/*
 * Renders the editing row for choosing a hostile remote effect. It mirrors the friendly row but
 * draws fit suggestions from the fit's hostile effects and uses the hostile module-and-drone
 * source.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.IxlavikContext

object EditedHostileEffectRowContent : EditedRemoteEffectRow<RemoteEffectSelection> {

    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        onRemoteEffectSelected: (RemoteEffectSelection) -> Unit,
        onEditingCancelled: () -> Unit,
    ) = with(scope) {
        val fit = LocalFit.current
        val remoteFitsAutoSuggest = rememberRemoteFitsAutoSuggest(fit.hostileEffects)
        val modulesAndDronesAutoSuggest = IxlavikContext.autoSuggest.hostileModulesAndDrones
        // Both sources merge into one suggestion source, so a single text field offers fits,
        // modules and drones together, matching the hint text.
        val effectSelectionAutoSuggest = mergeToEffectSelectionAutoSuggest(remoteFitsAutoSuggest, modulesAndDronesAutoSuggest)
        RemoteEffectSelectorRow(
                hintText = "Fit name, module or drone",
                autoSuggest = effectSelectionAutoSuggest,
                onRemoteEffectSelected = onRemoteEffectSelected,
                onEditingCancelled = onEditingCancelled,
        )
    }
}
