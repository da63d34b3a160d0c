package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reply of ESI's `GET /status/`.
 */
@Serializable
data class GetStatusOk(
    val players: Int,
    @SerialName("server_version") val serverVersion: String,
    @SerialName("start_time") val startTime: String,
    val vip: Boolean? = null,
)

/**
 * The reply of ESI's `GET /characters/{character_id}/skills/`.
 */
@Serializable
data class GetCharactersCharacterIdSkillsOk(
    val skills: List<GetCharactersCharacterIdSkillsSkill>,
    @SerialName("total_sp") val totalSp: Long,
    @SerialName("unallocated_sp") val unallocatedSp: Int? = null,
)

/**
 * One skill of [GetCharactersCharacterIdSkillsOk].
 */
@Serializable
data class GetCharactersCharacterIdSkillsSkill(
    @SerialName("skill_id") val skillId: Int,
    @SerialName("active_skill_level") val activeSkillLevel: Int,
    @SerialName("trained_skill_level") val trainedSkillLevel: Int,
    @SerialName("skillpoints_in_skill") val skillpointsInSkill: Long,
)
