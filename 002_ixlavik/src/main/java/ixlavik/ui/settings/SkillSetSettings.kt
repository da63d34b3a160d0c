/*
 * Lets the user pick the default skill set for new fits and create or update a character's skill
 * set from that character's trained skills. The pane keeps the selected handle and whether the
 * dialog is shown. The dialog opens the sign-in page, takes the authorization code the user
 * pastes, and holds the retrieved tokens and skills until the user confirms. Confirming passes
 * them back to the pane, which saves them in its own coroutine scope.
 * obtainTokensAndCharacterSkills runs the sign-in and then the skills retrieval as two reported
 * steps, stopping at the first one that fails.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import eve.esi.models.GetCharactersCharacterIdSkillsOk

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.BuiltInSkillSets
import ixlavik.IxlavikContext
import ixlavik.SkillSetHandle
import ixlavik.esi.EveSsoTokens
import ixlavik.esi.authorizationUrl
import ixlavik.esi.exchangeAuthorizationCode
import ixlavik.esi.fetchCharacterSkills
import ixlavik.esi.newCodeVerifier
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.widgets.InnerDialog

/**
 * A step of obtaining a character's skills, as told to the user.
 */
class SkillObtainingProgress(val text: AnnotatedString) {
    /**
     * message only wraps the text, so every progress report is a single message.
     */
    companion object {
        fun message(text: AnnotatedString) = SkillObtainingProgress(text)
    }
}

/**
 * Signs in with [authCode] and retrieves the signed-in character's skills, telling each step to
 * [onProgress]; on failure tells what failed and returns null.
 */
suspend fun obtainTokensAndCharacterSkills(
    authCode: String,
    codeVerifier: String,
    onProgress: (SkillObtainingProgress) -> Unit
): Pair<EveSsoTokens, GetCharactersCharacterIdSkillsOk>? {
    // A step reports its text and then runs action. A CancellationException is rethrown so that
    // cancelling the caller stops the steps instead of being shown as a failure. Any other
    // exception is reported as the bold failure text followed by the exception's message (or its
    // toString when there is no message), and the step returns null.
    suspend fun <T> step(text: String, failureText: String, action: suspend () -> T): T? {
        onProgress(SkillObtainingProgress.message(AnnotatedString(text)))
        return try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onProgress(SkillObtainingProgress.message(buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(failureText) }
                append("\n${e.message ?: e.toString()}")
            }))
            null
        }
    }

    // The sign-in must come first, because retrieving the skills needs the tokens and its message
    // uses the character name.
    val tokens = step("Signing in…", "Sign-in failed") {
        exchangeAuthorizationCode(authCode, codeVerifier)
    } ?: return null
    // A null result from either step, including a failure, ends the whole call with null, so the
    // caller gets both values or neither.
    val skills = step("Retrieving ${tokens.characterName}'s skills…", "Retrieving skills failed") {
        fetchCharacterSkills(tokens)
    } ?: return null
    return tokens to skills
}

/**
 * The skill sets: which is the default one for new fits, and creating or updating a character's.
 */
@Composable
fun SkillSetsPane() {
    val skillSets = IxlavikContext.skillSets
    val settings = IxlavikContext.settings
    val coroutineScope = rememberCoroutineScope()
    // The selection starts at the saved default skill set, or at BuiltInSkillSets.default when no
    // handle matches that id. It is remembered once, so later changes to the default do not move
    // it.
    var selected: SkillSetHandle by remember {
        mutableStateOf(skillSets.handleById(settings.defaultSkillSetId) ?: BuiltInSkillSets.default)
    }
    // Shown when true; updatedSkillSet is null when creating a new skill set
    var dialogShown by remember { mutableStateOf(false) }
    var updatedSkillSet: SkillSetHandle? by remember { mutableStateOf(null) }

    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Skill Sets", style = IxlavikTheme.textStyles.caption)
        Column(Modifier.width(300.dp)) {
            // The selected row is drawn with the selected-item background; clicking a row only
            // selects it.
            for (handle in skillSets.handles) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (handle == selected) IxlavikTheme.colors.selectedItemBackground else Color.Transparent)
                        .clickable { selected = handle }
                        .padding(IxlavikTheme.spacing.xsmall),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(handle.name, Modifier.weight(1f))
                    // The star marks the default skill set, as the help text below says.
                    if (handle.skillSetId == settings.defaultSkillSetId)
                        Icons.DefaultSkillSet()
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            // The button is disabled when the selected skill set is already the default.
            IxlavikTheme.RaisedButtonWithText(
                text = "Set as Default",
                enabled = selected.skillSetId != settings.defaultSkillSetId,
                onClick = { settings.defaultSkillSetId = selected.skillSetId }
            )
            // updatedSkillSet is cleared before the dialog opens, which makes the dialog create a
            // new skill set instead of updating one.
            IxlavikTheme.RaisedButtonWithText(
                text = "Add Character…",
                onClick = { updatedSkillSet = null; dialogShown = true }
            )
            // The button is enabled only when the selected skill set has stored tokens, so only
            // character skill sets can be updated.
            IxlavikTheme.RaisedButtonWithText(
                text = "Update…",
                enabled = skillSets.tokensOf(selected) != null,
                onClick = { updatedSkillSet = selected; dialogShown = true }
            )
        }
        Text(
            text = "New fits use the default skill set, marked with a star.\n" +
                   "A character's skill set holds the skills the character has trained.",
            style = IxlavikTheme.textStyles.detailedText()
        )
    }

    if (dialogShown) {
        CreateOrUpdateCharacterSkillSetDialog(
            updatedSkillSet = updatedSkillSet,
            onSkillsObtained = { tokens, skills ->
                // In the pane's scope, so closing the dialog does not cancel the saving
                coroutineScope.launch {
                    // The target is read when the coroutine runs. After a new skill set is
                    // created, it becomes the selected one; an update leaves the selection as it
                    // is.
                    val skillSet = updatedSkillSet
                    if (skillSet == null)
                        selected = skillSets.addCharacterSkillSet(tokens, skills)
                    else
                        skillSets.updateCharacterSkillSet(skillSet, tokens, skills)
                }
            },
            onDismiss = { dialogShown = false }
        )
    }
}

/**
 * Signs a character in through the game's sign-in page and retrieves its skills, to create a new
 * skill set (when [updatedSkillSet] is null) or to update [updatedSkillSet].
 */
@Composable
private fun CreateOrUpdateCharacterSkillSetDialog(
    updatedSkillSet: SkillSetHandle?,
    onSkillsObtained: (EveSsoTokens, GetCharactersCharacterIdSkillsOk) -> Unit,
    onDismiss: () -> Unit
) {
    // These are the tokens of the skill set being updated; they are null when a new set is being
    // created.
    val updatedCharacterTokens = updatedSkillSet?.let { IxlavikContext.skillSets.tokensOf(it) }
    // The verifier is remembered for as long as the dialog exists, so the sign-in URL and the
    // later code exchange use the same verifier.
    val codeVerifier = remember { newCodeVerifier() }
    val authCodeState = remember { mutableStateOf("") }
    // The message starts empty and is replaced by each progress report or browser failure.
    val processMessageState = remember { mutableStateOf(SkillObtainingProgress.message(AnnotatedString(""))) }
    // This stays null until skills are retrieved, and it alone enables the confirm button.
    val tokensAndSkillInfoState = remember { mutableStateOf<Pair<EveSsoTokens, GetCharactersCharacterIdSkillsOk>?>(null) }
    val failureColor = MaterialTheme.colors.error
    // The success color is darker on light themes and lighter on dark ones.
    val successColor = if (MaterialTheme.colors.isLight) Color(0xFF2E7D32) else Color(0xFF81C784)
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // The confirm action passes on the tokens and skills only when both are present, which matches
    // the enabled flag.
    InnerDialog(
        title = if (updatedSkillSet == null) "New Character Skill Set" else "Update ${updatedSkillSet.name}",
        confirmText = if (updatedSkillSet == null) "Create Skill Set" else "Update",
        onConfirm = { tokensAndSkillInfoState.value?.let { (tokens, skills) -> onSkillsObtained(tokens, skills) } },
        onDismiss = onDismiss,
        enabled = tokensAndSkillInfoState.value != null
    ) {
        Column(
            modifier = Modifier.width(420.dp),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)
        ) {
            Text("1. Log in with EVE Online and allow Ixlavik to read the character's skills.")
            IxlavikTheme.RaisedButtonWithText(
                text = "Log in with EVE Online",
                onClick = {
                    val url = authorizationUrl(codeVerifier)
                    try {
                        // Opening the URI can throw, for example when no browser can be opened. In
                        // that case the sign-in address is shown so the user can open it by hand.
                        uriHandler.openUri(url)
                    } catch (e: Exception) {
                        processMessageState.value = SkillObtainingProgress.message(
                            AnnotatedString("The browser could not be opened; open this address:\n$url"))
                    }
                }
            )
            Text("2. Enter the authorization code the login page gives, and retrieve the skills.")
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IxlavikTheme.OutlinedTextField(
                    value = authCodeState.value,
                    onValueChange = { authCodeState.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Authorization Code") },
                    singleLine = true
                )
                // Retrieval is enabled once a code that is not blank has been entered; the work
                // runs in the dialog's coroutine scope.
                IxlavikTheme.RaisedButtonWithText(
                    text = "Retrieve Skills",
                    enabled = authCodeState.value.isNotBlank(),
                    onClick = {
                        coroutineScope.launch(
                            block = RetrieveCharacterSkillsAction(
                                codeVerifier = codeVerifier,
                                updatedCharacterTokens = updatedCharacterTokens,
                                authCodeState = authCodeState,
                                processMessageState = processMessageState,
                                failureColor = failureColor,
                                successColor = successColor,
                                tokensAndSkillInfoState = tokensAndSkillInfoState
                            )
                        )
                    }
                )
            }
            // The message can be selected, so the user can copy the shown address or an error
            // text.
            SelectionContainer {
                Text(processMessageState.value.text)
            }
        }
    }
}
