/*
 * STAND-IN for two of the game's servers, which can't be reached here:
 *  - the game's sign-in service (EVE SSO: its sign-in page and its token endpoint), and
 *  - ESI's character-skills call (GET /characters/{character_id}/skills/).
 * Nothing goes over the network. The characters that can sign in, with the authorization code that
 * signs each in and its skills, are listed in characters.json beside this file (on the classpath as
 * /stubs/esi/characters.json). Any other code is refused, as the real service refuses a bad one.
 */
package stubs.esi

import eve.esi.models.GetCharactersCharacterIdSkillsOk
import ixlavik.esi.EveSsoTokens
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable
private class StandInCharacter(
    val characterId: Int,
    val characterName: String,
    val authCode: String,
    val skills: GetCharactersCharacterIdSkillsOk,
)

object SsoAndSkillsStandIn {

    private val characters: List<StandInCharacter> by lazy {
        val text = javaClass.getResource("/stubs/esi/characters.json")!!.readText()
        Json.decodeFromString(text)
    }

    /** The character each access token handed out was issued for. */
    private val characterIdByAccessToken = ConcurrentHashMap<String, Int>()

    /** A local page in place of the sign-in page: it names the characters and the codes that sign them in. */
    fun signInPageUrl(): String {
        val page = File.createTempFile("ixlavik-sign-in", ".html").apply { deleteOnExit() }
        page.writeText(buildString {
            append("<html><body><h2>Sign-in stand-in (no network)</h2>")
            append("<p>Copy the authorization code of a character into the program:</p><ul>")
            for (character in characters)
                append("<li>${character.characterName}: <code>${character.authCode}</code></li>")
            append("</ul></body></html>")
        })
        return page.toURI().toString()
    }

    /** The token endpoint: signs in the character whose code [authCode] is; an unknown code is refused. */
    fun exchangeAuthorizationCode(authCode: String, codeVerifier: String): EveSsoTokens {
        // codeVerifier is ignored and a code works any number of times; the real endpoint checks
        // the PKCE verifier and takes each code once.
        val character = characters.find { it.authCode == authCode.trim() }
            ?: throw IOException("invalid_grant: unknown authorization code")
        val accessToken = UUID.randomUUID().toString()
        characterIdByAccessToken[accessToken] = character.characterId
        return EveSsoTokens(
            characterId = character.characterId,
            characterName = character.characterName,
            accessToken = accessToken,
            refreshToken = UUID.randomUUID().toString(),
            expiresAtMillis = System.currentTimeMillis() + 20 * 60 * 1000
        )
    }

    /** The skills call: answers only with a token issued for that character. */
    fun characterSkills(characterId: Int, accessToken: String): GetCharactersCharacterIdSkillsOk {
        // Tokens never expire here, unlike real ESI.
        if (characterIdByAccessToken[accessToken] != characterId)
            throw IOException("403 Forbidden: token not valid for character $characterId")
        return characters.single { it.characterId == characterId }.skills
    }
}
