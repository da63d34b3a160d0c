package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import ixlavik.esi.EveSsoTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.io.File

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

    /**
     * Held as Compose state, so anything showing the name redraws on rename.
     */
    var name: String by mutableStateOf(name)
        internal set

    /**
     * Replaced whole, never mutated in place, so readers of the state see the change.
     */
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

    /**
     * Built-in ids are negative; with an empty map, unlistedSkillLevel gives every skill level 5.
     */
    val allLevelV = SkillSetHandle(-1, "All Level V", isBuiltIn = true, emptyMap(), unlistedSkillLevel = 5)

    val allLevel0 = SkillSetHandle(-2, "All Level 0", isBuiltIn = true, emptyMap(), unlistedSkillLevel = 0)

    /** The skill set of new fits unless the user chooses another. */
    val default = allLevelV

    /**
     * This order is the order the built-in sets take at the head of handles.
     */
    val all = listOf(allLevelV, allLevel0)
}


/**
 * The defaults make a missing or partial file decode; the counter starts at 1, so saved ids are
 * positive.
 */
@Serializable
private class StoredSkillSets(
    val nextSkillSetId: Int = 1,
    val skillSets: List<StoredSkillSet> = emptyList(),
)

/**
 * Tokens are optional, so a set saved without them decodes.
 */
@Serializable
private class StoredSkillSet(
    val skillSetId: Int,
    val name: String,
    val levelBySkillId: Map<Int, Int>,
    val tokens: EveSsoTokens? = null,
)

/**
 * The skill sets: the built-in ones, then those saved from characters, kept in [file].
 */
class SkillSetsContext internal constructor(
    private val file: File,
    private val settings: IxlavikSettings,
) {

    /**
     * Runs one modifyAndSave at a time, so the id counter and the written file follow the order of
     * changes.
     */
    private val mutex = Mutex()

    private var nextSkillSetId: Int

    private var savedHandles: List<SkillSetHandle> by mutableStateOf(emptyList())

    /**
     * Keyed by skill set id; a value may be null for a set saved without tokens.
     */
    private val tokensBySkillSetId = mutableMapOf<Int, EveSsoTokens?>()

    init {
        // A missing or unreadable file gives the default StoredSkillSets: no sets, next id 1.
        val stored = readDataFile(file, StoredSkillSets.serializer(), ::StoredSkillSets)
        nextSkillSetId = stored.nextSkillSetId
        savedHandles = stored.skillSets.map {
            tokensBySkillSetId[it.skillSetId] = it.tokens
            // Saved sets list only trained skills, so a skill missing from the map reads as level
            // 0.
            SkillSetHandle(it.skillSetId, it.name, isBuiltIn = false, it.levelBySkillId, unlistedSkillLevel = 0)
        }
    }

    /** All skill sets, the built-in ones first. */
    val handles: List<SkillSetHandle>
        get() = BuiltInSkillSets.all + savedHandles

    fun handleById(skillSetId: Int): SkillSetHandle? = handles.find { it.skillSetId == skillSetId }

    /** The sign-in tokens of the character whose skills [handle] holds; null for other sets. */
    fun tokensOf(handle: SkillSetHandle): EveSsoTokens? = tokensBySkillSetId[handle.skillSetId]

    /** Adds a skill set with the trained skill levels of a character, named after it. */
    suspend fun addCharacterSkillSet(tokens: EveSsoTokens, skills: GetCharactersCharacterIdSkillsOk): SkillSetHandle =
        modifyAndSave {
            // The counter is advanced under the mutex; with next id 3 the new set gets 3 and 4 is
            // saved.
            val handle = SkillSetHandle(
                skillSetId = nextSkillSetId++,
                name = tokens.characterName,
                isBuiltIn = false,
                levelBySkillId = skills.trainedLevels(),
                unlistedSkillLevel = 0
            )
            tokensBySkillSetId[handle.skillSetId] = tokens
            // A new list is assigned rather than the old one changed, so the state delegate
            // notices.
            savedHandles = savedHandles + handle
            handle
        }

    /** Sets the skill levels of a character's skill set to what the character has trained now. */
    suspend fun updateCharacterSkillSet(
        handle: SkillSetHandle,
        tokens: EveSsoTokens,
        skills: GetCharactersCharacterIdSkillsOk
    ) = modifyAndSave {
        tokensBySkillSetId[handle.skillSetId] = tokens
        handle.levelBySkillId = skills.trainedLevels()
    }

    suspend fun rename(handle: SkillSetHandle, name: String) = modifyAndSave {
        handle.name = name
    }

    /** Removes a saved skill set; if it was the default one, the built-in default takes its place. */
    suspend fun delete(handle: SkillSetHandle) = modifyAndSave {
        savedHandles = savedHandles - handle
        tokensBySkillSetId.remove(handle.skillSetId)
        // The default skill set setting must not keep naming a deleted id.
        if (settings.defaultSkillSetId == handle.skillSetId)
            settings.defaultSkillSetId = BuiltInSkillSets.default.skillSetId
    }

    /** Runs [block] and saves the skill sets, one modification at a time. */
    private suspend fun <T> modifyAndSave(block: () -> T): T = mutex.withLock {
        // block runs first and its changes are then saved; if it throws, nothing is written. A
        // failed write leaves the change in memory but not in the file.
        val result = block()
        val stored = StoredSkillSets(
            nextSkillSetId = nextSkillSetId,
            skillSets = savedHandles.map {
                StoredSkillSet(it.skillSetId, it.name, it.levelBySkillId, tokensBySkillSetId[it.skillSetId])
            }
        )
        val text = dataFileJson.encodeToString(StoredSkillSets.serializer(), stored)
        // The write runs on the IO dispatcher while the mutex is still held.
        withContext(Dispatchers.IO) {
            writeDataFile(file, text)
        }
        result
    }
}

/**
 * Keyed by skill id; with a repeated skill id, associate keeps the last entry.
 */
private fun GetCharactersCharacterIdSkillsOk.trainedLevels(): Map<Int, Int> =
    skills.associate { it.skillId to it.trainedSkillLevel }
