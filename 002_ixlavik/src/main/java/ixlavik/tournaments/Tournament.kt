package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.DataFileWriter
import ixlavik.dataFileJson
import ixlavik.readDataFile
import kotlinx.serialization.Serializable
import java.io.File

/**
 * A team of ships for a tournament's matches, in the [tournament] it is saved in (null for one not added to a
 * tournament yet, see [Tournament.addComposition]). Compared by identity.
 */
class Composition internal constructor(
    name: String,
    val ships: List<Ship>,
    private val tournament: Tournament?,
) {

    /** Ships of one type, and the saved fit they fly, if chosen. */
    @Serializable
    data class Ship(val shipTypeId: Int, val amount: Int = 1, val fitId: Int? = null)

    /**
     * Compose state, so anything showing the name recomposes when it is renamed.
     */
    private var nameState by mutableStateOf(name)

    /** The name; setting it saves the tournament's compositions. */
    var name: String
        get() = nameState
        set(value) {
            nameState = value
            // A composition not added to a tournament has none, so renaming it saves nothing.
            tournament?.save()
        }

    /**
     * The class has no equals, so two compositions with the same name and ships stay distinct.
     */
    override fun toString() = "Composition($name)"
}

@Serializable
private class StoredComposition(val name: String, val ships: List<Composition.Ship> = emptyList())

@Serializable
private class StoredTournament(val compositions: List<StoredComposition> = emptyList())

/**
 * A tournament and its compositions, kept in [file]; every change is saved.
 */
class Tournament internal constructor(val descriptor: TournamentDescriptor, private val file: File) {

    /** The compositions, in the order they were added; a new list on each change. */
    var compositions: List<Composition> by mutableStateOf(emptyList())
        private set

    private val writer = DataFileWriter(file)

    init {
        // Each stored composition is rebuilt bound to this tournament, so later renames save into
        // this file.
        compositions = readDataFile(file, StoredTournament.serializer(), ::StoredTournament).compositions.map {
            Composition(it.name, it.ships, this)
        }
    }

    private fun add(name: String, ships: List<Composition.Ship>): Composition =
        Composition(name, ships, this).also {
            // Assigns a new list instead of mutating the old one, so Compose sees the change.
            compositions = compositions + it
            save()
        }

    /**
     * Saves in the background and does not wait for the write.
     */
    fun addEmptyComposition(name: String): Composition = add(name, emptyList())

    /** Adds a composition with the name and ships of [composition]; returns the one added. */
    suspend fun addComposition(composition: Composition): Composition =
        add(composition.name, composition.ships).also { awaitSaved() }

    /**
     * The copy shares the ships list and gets its own name. Returns only once the write is done.
     */
    suspend fun duplicateComposition(toDuplicate: Composition, newName: String): Composition =
        add(newName, toDuplicate.ships).also { awaitSaved() }

    fun deleteCompositions(compositions: Collection<Composition>) {
        // Removes by identity, so only these instances go, even if others have the same name and
        // ships.
        this.compositions -= compositions.toSet()
        save()
    }

    /**
     * Writes the compositions to the file (in the background), replacing it whole at once.
     */
    @Synchronized
    internal fun save() {
        // Snapshot of the names and ships as they are now. @Synchronized keeps snapshot and write
        // in one order when callers race.
        val stored = StoredTournament(compositions.map { StoredComposition(it.name, it.ships) })
        writer.write(dataFileJson.encodeToString(StoredTournament.serializer(), stored))
    }

    /** Waits until every change made so far is written to the file. */
    suspend fun awaitSaved() = writer.awaitWritten()
}
