package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.ShipType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.StringSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * A saved fit, as the fit list and the windows know it. Compared by identity.
 */
class FitHandle internal constructor(val fitId: Int, name: String, val shipType: ShipType) {

    /**
     * Snapshot state, so whatever shows the name recomposes on rename. Only FitsContext sets it.
     */
    var name: String by mutableStateOf(name)
        internal set

    /**
     * Set on delete, so code still holding the handle can tell the fit is gone.
     */
    var isDeleted: Boolean by mutableStateOf(false)
        internal set

    val shipTypeId: Int
        get() = shipType.itemId

    override fun toString() = "Fit($fitId, $name)"
}

/**
 * Defaults let a file lacking either field decode. Ids then start at 1.
 */
@Serializable
private class StoredFits(
    val nextFitId: Int = 1,
    val fits: List<StoredFit> = emptyList(),
)

/**
 * The saved fits, kept in [file], and their fits loaded in the fitting engine. Every change, including each edit made
 * through the engine (which only [modifyAndSave] runs), is written to the file.
 */
class FitsContext internal constructor(
    private val file: File,
    private val eveData: EveData,
    private val settings: IxlavikSettings,
    private val skillSets: SkillSetsContext,
) {

    /**
     * Owned here. Edits reach it only through modifyFits, so each one is saved.
     */
    private val engine = FittingEngine(eveData)

    /** Changes are made one at a time, each saved before the next starts. */
    private val mutex = Mutex()

    /**
     * Only ever grows, even after deletes, so an id is never reused by a later fit that remote
     * effects could then wrongly point at.
     */
    private var nextFitId: Int

    /** The text last written to the file. */
    private var savedText: String? = null

    /** The content of each fit, as last saved. */
    private val storedFits = ConcurrentHashMap<FitHandle, StoredFit>()

    /**
     * A fit enters this map only when first asked for through engineFitOf.
     */
    private val engineFits = ConcurrentHashMap<FitHandle, Fit>()

    /** All the fits, in creation order; a new list on each change. */
    var handles: List<FitHandle> by mutableStateOf(emptyList())
        private set

    /** Changes whenever a fit is added, deleted or renamed. */
    var handlesKey: Any by mutableStateOf(Any())
        private set

    init {
        val stored = readDataFile(file, StoredFits.serializer(), ::StoredFits)
        nextFitId = stored.nextFitId
        // Fits whose ship type is not in the game data get no handle. The next save leaves them
        // out of the file.
        handles = stored.fits.mapNotNull { storedFit ->
            eveData.shipTypes.find { it.itemId == storedFit.shipTypeId }?.let { shipType ->
                FitHandle(storedFit.fitId, storedFit.name, shipType).also { storedFits[it] = storedFit }
            }
        }
    }

    fun handleById(fitId: Int): FitHandle? = handles.find { it.fitId == fitId }

    /**
     * The fits whose name or ship name has words starting with the words of [query], in list order; null when the
     * query has no word.
     */
    suspend fun filteredFitHandlesOrNull(query: String): List<FitHandle>? {
        // The fit name and the ship name are indexed under the same handle, so either one matches.
        val search = StringSearch<FitHandle>()
        for (handle in handles) {
            search.addItem(handle, handle.name)
            search.addItem(handle, handle.shipType.name)
        }
        return search.query(query)
    }

    /** Creates an empty fit of [shipType], with the default skill set. */
    suspend fun create(name: String, shipType: ShipType): FitHandle =
        add(StoredFit(fitId = 0, name = name, shipTypeId = shipType.itemId, skillSetId = settings.defaultSkillSetId))

    /** Adds a fit with the content of [fit] (its id is not used). */
    suspend fun add(fit: StoredFit): FitHandle = addAll(listOf(fit)).single()

    /**
     * Each fit gets a fresh id, whatever id it carries. The raised counter is saved with the new
     * fits.
     */
    suspend fun addAll(fits: Collection<StoredFit>): List<FitHandle> = modifyFits {
        fits.map { fit ->
            val storedFit = fit.copy(fitId = nextFitId++)
            FitHandle(storedFit.fitId, storedFit.name, eveData.shipType(storedFit.shipTypeId)).also {
                storedFits[it] = storedFit
            }
        }.also {
            handles = handles + it
            handlesKey = Any()
        }
    }

    /** Adds a copy of the fit named [newName]. */
    suspend fun duplicate(fitHandle: FitHandle, newName: String): FitHandle =
        add(storedFitOf(fitHandle).copy(name = newName))

    suspend fun rename(fitHandle: FitHandle, newName: String) = modifyFits {
        fitHandle.name = newName
        handlesKey = Any()
        // Runs under the lock, before modifyFits writes the file.
        storedFits[fitHandle] = storedFits.getValue(fitHandle).copy(name = newName)
    }

    /** Deletes the fits, and the remote effects of other fits that come from them. */
    suspend fun delete(fitHandles: Collection<FitHandle>) = modifyFits {
        // Ids are taken up front; they are needed to clean the other fits' remote effects after
        // the handles are dropped.
        val deletedIds = fitHandles.map { it.fitId }.toSet()
        handles = handles - fitHandles.toSet()
        handlesKey = Any()
        for (handle in fitHandles) {
            handle.isDeleted = true
            storedFits.remove(handle)
        }
        // Only loaded fits exist in the engine, and the engine is not touched when none of them
        // are loaded.
        val deletedEngineFits = fitHandles.mapNotNull { engineFits.remove(it) }
        if (deletedEngineFits.isNotEmpty())
            engine.modify { deletedEngineFits.forEach(::removeFit) }
        // Effects whose source was deleted are dropped. Replacing values while iterating a
        // ConcurrentHashMap is allowed.
        for ((handle, storedFit) in storedFits) {
            if (storedFit.remoteFitIds.any { it in deletedIds })
                storedFits[handle] = storedFit.copy(remoteEffects = storedFit.remoteEffects.filter { it.sourceFitId !in deletedIds })
        }
    }

    /** The current content of the fit. */
    suspend fun storedFitOf(fitHandle: FitHandle): StoredFit {
        // Loaded before taking the lock, because engineFitOf takes the mutex itself and Mutex is
        // not reentrant.
        val fit = engineFitOf(fitHandle)
        return mutex.withLock { derivedStoredFit(fitHandle, fit) }
    }

    /** The fit's engine fit if it is loaded; null if not. */
    fun loadedEngineFitOf(fitHandle: FitHandle): Fit? = engineFits[fitHandle]

    /**
     * The fit's engine fit, loading it (and first the fits its remote effects come from) if it isn't loaded yet; throws
     * if the fit's data can't be loaded.
     */
    suspend fun engineFitOf(fitHandle: FitHandle): Fit {
        // Fast path with no lock; the map is concurrent.
        engineFits[fitHandle]?.let { return it }
        return mutex.withLock {
            // Checked again under the lock, since another caller may have loaded it while this one
            // waited.
            engineFits[fitHandle] ?: load(fitHandle)
        }
    }

    /**
     * Runs [block] in the engine, then saves the loaded fits it changed.
     */
    suspend fun <T> modifyAndSave(block: FittingEngine.ModificationScope.() -> T): T = modifyFits {
        // Every engine edit goes through here, so it is saved.
        engine.modify(block)
    }

    /** The skill levels of the stored fit's skill set; the default set's if it has none, or it no longer exists. */
    private fun skillLevelsOf(storedFit: StoredFit): (Int) -> Int {
        // Falls back twice: to the default set id, then to the built-in default set.
        val skillSet = skillSets.handleById(storedFit.skillSetId ?: settings.defaultSkillSetId) ?: BuiltInSkillSets.default
        return skillSet::levelOf
    }

    /**
     * Loads the fit and the not yet loaded fits its remote effects come from (directly or not), all in one
     * modification; fits that affect each other are all created before any effect is added.
     */
    private suspend fun load(fitHandle: FitHandle): Fit {
        // Keeps discovery order, with the requested fit first.
        val toLoad = LinkedHashMap<FitHandle, StoredFit>()
        val queue = ArrayDeque(listOf(fitHandle))
        while (queue.isNotEmpty()) {
            val handle = queue.removeFirst()
            // Fits already loaded or queued are skipped, so fits that affect each other in a cycle
            // do not loop forever.
            if (engineFits.containsKey(handle) || (handle in toLoad))
                continue
            val storedFit = storedFits.getValue(handle)
            toLoad[handle] = storedFit
            // Ids with no handle, such as deleted fits, are skipped.
            storedFit.remoteFitIds.mapNotNullTo(queue, ::handleById)
        }
        val loaded = engine.modify {
            // Every fit of the batch is created first, so an effect can point at any fit of the
            // same batch.
            val newFits = toLoad.mapValues { (_, storedFit) -> newFit(storedFit, eveData, skillLevelsOf(storedFit)) }
            for ((handle, storedFit) in toLoad) {
                // A source is looked up in this batch first, then among loaded fits. It is null
                // when the fit no longer exists.
                addRemoteEffects(newFits.getValue(handle), storedFit, eveData, skillLevelsOf(storedFit)) { fitId ->
                    handleById(fitId)?.let { newFits[it] ?: engineFits[it] }
                }
            }
            newFits
        }
        // Recorded only after the engine modification returns, so a load that throws records
        // nothing.
        engineFits.putAll(loaded)
        return loaded.getValue(fitHandle)
    }

    private fun derivedStoredFit(fitHandle: FitHandle, fit: Fit): StoredFit {
        // Reverse lookup, so remote effects are stored by their source fit's id. Fits that are not
        // loaded give null.
        val fitIdByEngineFit = engineFits.entries.associate { (handle, engineFit) -> engineFit to handle.fitId }
        return storedFitOf(fit, storedFits.getValue(fitHandle), fitIdByEngineFit::get)
    }

    /**
     * Runs [block], one change at a time; then brings the stored content of the loaded fits up to date and writes
     * the file.
     */
    private suspend fun <T> modifyFits(block: suspend () -> T): T = mutex.withLock {
        val result = block()
        // Engine edits leave storedFits as it was, so every loaded fit is derived again from the
        // engine before writing.
        for ((handle, fit) in engineFits)
            storedFits[handle] = derivedStoredFit(handle, fit)
        // Written in list order. Deleted fits are already gone from both handles and storedFits.
        val stored = StoredFits(nextFitId, handles.mapNotNull { storedFits[it] })
        val text = dataFileJson.encodeToString(StoredFits.serializer(), stored)
        // No write happens when the text equals the last one written.
        if (text != savedText) {
            withContext(Dispatchers.IO) {
                writeDataFile(file, text)
            }
            // Set only after the write returns, so a write that throws is tried again on the next
            // change.
            savedText = text
        }
        result
    }
}
