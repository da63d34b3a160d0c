/*
 * Shows a dialog that collects a ship and a fit name and passes them to a creation callback. The
 * ship field suggests ship types, filtered by any active tournament rules. Choosing a suggestion
 * moves focus to the name field, and the typed ship text is resolved by exact name lookup. Confirm
 * stays disabled until a ship is resolved and the name holds non-blank text.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.AutoSuggestTextFieldProvider

import eve.data.ShipType

import ixlavik.IxlavikContext
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.filterResults

@Composable
fun NewFitDialog(
    onDismiss: () -> Unit,
    createNewFit: (fitName: String, ship: ShipType) -> Unit
) {
    // Stays null while the typed text matches no key in shipTypeByName, so partial text such as
    // "Rif" keeps creation disabled.
    var ship by remember { mutableStateOf(null as ShipType?) }
    var fitName by remember { mutableStateOf("") }
    // derivedStateOf reads both ship and fitName, so it recomputes when either changes; the
    // button's enabled flag and the Enter shortcut both depend on it.
    val canCreateNewFit by remember { derivedStateOf { ship != null && fitName.isNotBlank() } }

    // Rechecks the condition, so even a caller that skips the enabled flag cannot create with
    // missing input; ship?.let hands createNewFit only a non-null ship.
    fun onConfirm() {
        if (!canCreateNewFit) return
        ship?.let { createNewFit(fitName, it) }
    }

    InnerDialog(
        title = "New Fit",
        confirmText = "Create",
        onConfirm = ::onConfirm,
        onDismiss = onDismiss,
        enabled = canCreateNewFit,
    ) {
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
        ) {
            // Remembered so the same requesters survive recomposition; each one links a field to
            // the code that moves focus to it.
            val shipTypeFocusRequester = remember { FocusRequester() }
            val fitNameFocusRequester = remember { FocusRequester() }

            ShipSelectionField(
                onShipSelected = { ship = it },
                onSuggestedShipSelected = { fitNameFocusRequester.requestFocus() },
                label = { Text("Ship") },
                modifier = Modifier
                    .focusRequester(shipTypeFocusRequester)
                    .fillMaxWidth(),
            )

            IxlavikTheme.OutlinedTextField(
                value = fitName,
                onValueChange = { fitName = it },
                label = { Text("Fit Name") },
                singleLine = true,
                modifier = Modifier
                    .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                        // Enter bypasses the dialog's disabled confirm button, so the dialog
                        // stays open while nothing can be created.
                        if (canCreateNewFit) {
                            // createNewFit is called before onDismiss, so the fit is created
                            // before the dialog is closed.
                            onConfirm()
                            onDismiss()
                        }
                    }
                    .focusRequester(fitNameFocusRequester)
                    .fillMaxWidth()
            )

            // Keyed on Unit, so this runs once when the dialog first composes and not on later
            // recompositions. Because effects run after composition, the ship field's focus
            // requester is already attached.
            LaunchedEffect(Unit) { shipTypeFocusRequester.requestFocus() }
        }
    }
}

@Composable
private fun ShipSelectionField(
    onShipSelected: (ShipType?) -> Unit,
    onSuggestedShipSelected: () -> Unit,
    label: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val shipTypeByName = IxlavikContext.eveData.shipTypeByName
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // Keyed on tournamentRules, so the filtered list is rebuilt only when the active rules object
    // changes.
    val ships = remember(tournamentRules) {
        val allShips = IxlavikContext.autoSuggest.shipTypes

        // With active tournament rules, only legal ships are suggested
        if (tournamentRules == null)
            allShips
        else
            allShips.filterResults(tournamentRules::isShipLegal)
    }

    AutoSuggestTextField(
        ships,
        ShipType::name,
        onValueChange = { shipName ->
            onShipSelected(shipTypeByName[shipName])
        },
        onSuggestionChosen = { _, _ ->
            onSuggestedShipSelected()
        },
        chooseSuggestedValueKeyShortcuts = KeyShortcut.anyEnter() + KeyShortcut(Key.Tab),
        modifier = modifier,
        suggestedItemContent = { ship, _ -> Text(ship.name) },
        textFieldProvider = object : AutoSuggestTextFieldProvider {
            @Composable
            override fun provideTextField(
                value: TextFieldValue,
                onValueChange: (TextFieldValue) -> Unit,
                modifier: Modifier
            ) {
                // Supplies a themed single-line field and passes through the caller's label and
                // modifier.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = label,
                    modifier = modifier,
                    singleLine = true,
                    colors = IxlavikTheme.colors.textFieldColors(),
                )
            }
        },
    )
}
