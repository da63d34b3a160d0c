package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A set of skill levels a fit's character can have.
 */
class SkillSetHandle internal constructor(
    val skillSetId: Int,
    name: String,
    val isBuiltIn: Boolean,
    levelBySkillId: Map<Int, Int>,
    private val unlistedSkillLevel: Int,
) {

    var name: String by mutableStateOf(name)
        internal set

    internal var levelBySkillId: Map<Int, Int> by mutableStateOf(levelBySkillId)

    /** The level (0 to 5) of the skill [skillId] in this set. */
    fun levelOf(skillId: Int): Int = levelBySkillId[skillId] ?: unlistedSkillLevel

    override fun toString() = "SkillSet($skillSetId, $name)"
}

/**
 * The skill sets that come with the program; their ids are negative, so user skill sets never get
 * them.
 */
object BuiltInSkillSets {

    val allLevelV = SkillSetHandle(-1, "All Level V", isBuiltIn = true, emptyMap(), unlistedSkillLevel = 5)

    val allLevel0 = SkillSetHandle(-2, "All Level 0", isBuiltIn = true, emptyMap(), unlistedSkillLevel = 0)

    /** The skill set of new fits unless the user chooses another. */
    val default = allLevelV

    val all = listOf(allLevelV, allLevel0)
}
