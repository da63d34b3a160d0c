/*
 * Exchanges the entered authorization code for tokens and skills, then reports success or failure
 * as a styled message in shared progress state. The result reaches tokensAndSkillInfoState only
 * when no existing character is being updated, or when the authorized character ID matches the one
 * being updated.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import eve.esi.models.GetCharactersCharacterIdSkillsOk

import kotlinx.coroutines.CoroutineScope

import ixlavik.esi.EveSsoTokens

/**
 * Used as a suspend function value that takes a CoroutineScope; the body never uses the scope.
 */
internal class RetrieveCharacterSkillsAction(
        private val codeVerifier: String,
        private val updatedCharacterTokens: EveSsoTokens?,
        private val authCodeState: MutableState<String>,
        private val processMessageState: MutableState<SkillObtainingProgress>,
        private val failureColor: Color,
        private val successColor: Color,
        private val tokensAndSkillInfoState: MutableState<Pair<EveSsoTokens, GetCharactersCharacterIdSkillsOk>?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The auth code is read when invoked, not at construction, and the lambda copies each
        // progress update into processMessageState.
        val result = obtainTokensAndCharacterSkills(authCodeState.value, codeVerifier) { processMessageState.value = it }

        // On a null result nothing more is written here, so the last progress update stays on
        // screen.
        if (result != null) {
            val responseTokens = result.first
            val characterName = responseTokens.characterName
            val characterId = responseTokens.characterId

            // When updating an existing skill set, the authorized character must be the same one
            if (updatedCharacterTokens != null && updatedCharacterTokens.characterId != characterId) {
                // The mismatched result is not stored, so tokensAndSkillInfoState keeps its
                // previous value.
                processMessageState.value = SkillObtainingProgress.message(buildAnnotatedString {
                    withStyle(SpanStyle(color = failureColor, fontWeight = FontWeight.Bold)) {
                        append("Authorized wrong character: $characterName")
                        append('\n')
                    }
                    append("Close this dialog and try again, making sure to authorize \"${updatedCharacterTokens.characterName}\"")
                }
                )
            } else {
                processMessageState.value = SkillObtainingProgress.message(buildAnnotatedString {
                    withStyle(SpanStyle(color = successColor, fontWeight = FontWeight.Bold)) {
                        append("Successfully retrieved $characterName's skills!")
                        append('\n')
                    }
                    // A null updatedCharacterTokens means a new skill set, so the prompt names the
                    // create button; otherwise it names the update.
                    append(if (updatedCharacterTokens == null) "Press 'Create Skill Set' below to create the new skill set." else "Press 'Update' below to update the skills of $characterName")
                })
                // Set after the success message, so the message is already in place when the pair
                // appears.
                tokensAndSkillInfoState.value = result
            }
        }
    }
}
