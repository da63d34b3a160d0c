package ixlavik.esi

import eve.esi.models.GetCharactersCharacterIdSkillsOk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import stubs.esi.SsoAndSkillsStandIn
import java.security.SecureRandom
import java.util.Base64

// The game's sign-in (SSO, with PKCE) and its character-skills call. Both servers are out of reach
// here, so the calls go to the stand-in under stubs/esi (see the README).

/** A new PKCE code verifier: 32 random bytes, base64url-encoded. */
fun newCodeVerifier(): String {
    // SecureRandom makes the verifier unguessable; 32 bytes encode to 43 characters without
    // padding, the shortest length PKCE allows.
    val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * The address of the sign-in page where the user lets the program read a character's skills; the
 * page gives the authorization code to exchange with [codeVerifier].
 */
fun authorizationUrl(codeVerifier: String): String = SsoAndSkillsStandIn.signInPageUrl()

/** Signs in with the authorization code given by the sign-in page; throws if it is refused. */
suspend fun exchangeAuthorizationCode(authCode: String, codeVerifier: String): EveSsoTokens =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so the exchange does not hold the caller's thread.
        SsoAndSkillsStandIn.exchangeAuthorizationCode(authCode, codeVerifier)
    }

/** The skills of the signed-in character (`GET /characters/{character_id}/skills/`). */
suspend fun fetchCharacterSkills(tokens: EveSsoTokens): GetCharactersCharacterIdSkillsOk =
    withContext(Dispatchers.IO) {
        // The character id and the access token come from the same sign-in tokens.
        SsoAndSkillsStandIn.characterSkills(tokens.characterId, tokens.accessToken)
    }
