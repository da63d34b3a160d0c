package ixlavik.esi

import kotlinx.serialization.Serializable

/**
 * The tokens of a character's sign-in to the game's servers, kept with the character's skill set
 * so that it can be updated later.
 */
@Serializable
data class EveSsoTokens(
    val characterId: Int,
    val characterName: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
)
