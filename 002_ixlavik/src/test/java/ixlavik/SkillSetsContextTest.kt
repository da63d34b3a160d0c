/*
 * Builds a skill set from a character's tokens and skill list, reloads the skill sets from the
 * same file, and checks names, levels, tokens and how deleting the default set resets the default.
 * Each SkillSetsContext reads the file when it is built, so a new instance stands for a restart.
 */
package ixlavik

import eve.esi.models.GetCharactersCharacterIdSkillsOk
import eve.esi.models.GetCharactersCharacterIdSkillsSkill
import ixlavik.esi.EveSsoTokens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SkillSetsContextTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    @Test
    fun characterSkillSetIsSavedWithTrainedLevels() = runBlocking {
        val file = File(tempFolder.root, "skillsets.json")
        val settings = IxlavikSettings.load(File(tempFolder.root, "settings.json"))
        val tokens = EveSsoTokens(90, "Pilot", "access", "refresh", 0)
        val skills = GetCharactersCharacterIdSkillsOk(
            skills = listOf(GetCharactersCharacterIdSkillsSkill(3327, 2, 4, 1000)),
            totalSp = 1000
        )
        val added = SkillSetsContext(file, settings).addCharacterSkillSet(tokens, skills)
        // Making the new set the default is what lets the deletion below show the fallback to the
        // built-in default.
        settings.defaultSkillSetId = added.skillSetId

        val reloaded = SkillSetsContext(file, settings)
        // The two built-in sets come first, followed by the character's set, which takes its name
        // from the tokens.
        assertEquals(listOf("All Level V", "All Level 0", "Pilot"), reloaded.handles.map { it.name })
        val handle = reloaded.handleById(added.skillSetId)!!
        // Skill 3327 gets its trained level from the skill list. Skill 3300 is missing from that
        // list and reads as 0, while the built-in default gives it 5.
        assertEquals(listOf(4, 0), listOf(handle.levelOf(3327), handle.levelOf(3300)))
        assertEquals(tokens, reloaded.tokensOf(handle))
        assertEquals(5, BuiltInSkillSets.default.levelOf(3300))

        // Deleting the default skill set makes the built-in default the default again
        reloaded.delete(handle)
        assertEquals(BuiltInSkillSets.default.skillSetId, settings.defaultSkillSetId)
        // A fresh context built from the file sees only the two built-in sets, which shows the
        // deletion reached the file.
        assertEquals(2, SkillSetsContext(file, settings).handles.size)
    }
}
