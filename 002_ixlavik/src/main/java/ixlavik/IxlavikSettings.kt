package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.formats.EftExportOptions
import java.io.File
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty0

/** The UI scale of the application when the user hasn't chosen one. */
val defaultApplicationUiScale: Float = 1f

/**
 * The application's settings, as the UI reads and writes them. Reads go through snapshot state, so
 * what reads them recomposes on change; every change is written to the settings file.
 */
class IxlavikSettings private constructor(
    file: File,
    private val stored: StoredSettings
) {

    private val writer = DataFileWriter(file)

    /**
     * Writes the settings to the file (in the background), replacing it whole at once.
     */
    @Synchronized
    private fun save() {
        // Encodes the whole stored object on every change. @Synchronized lets only one save encode
        // and hand its text to the writer at a time.
        writer.write(dataFileJson.encodeToString(StoredSettings.serializer(), stored))
    }

    /** Waits until every change made so far is written to the file. */
    suspend fun awaitSaved() = writer.awaitWritten()

    /**
     * Returns a state holding this property's value; setting it also sets the property and saves.
     */
    private fun <T> KMutableProperty0<T>.toState(): MutableState<T> {
        // The property is read once, here. Later changes to the stored field made other than
        // through this state are not seen.
        val property = this
        val state = mutableStateOf(property.get())
        return object : MutableState<T> {
            override var value: T
                get() = state.value
                set(value) {
                    // The state is set first so readers recompose, then the stored field, then the
                    // file.
                    state.value = value
                    property.set(value)
                    save()
                }

            override fun component1() = value

            // The returned setter goes through value, so setting through a destructured pair saves
            // too.
            override fun component2(): (T) -> Unit = { value = it }
        }
    }

    /**
     * Each delegated property holds one state, created at construction from the stored value.
     */
    var colorThemeStyle: ColorThemeStyle by stored::colorThemeStyle.toState()

    /** The UI scale in percent; 125 is 1.25 times. */
    var uiScaleFactorPct: Int by stored::uiScalePct.toState()

    var activeTournamentId: String? by stored::activeTournamentId.toState()

    /**
     * Kept in a serializable form. The public property converts on every read and write.
     */
    private var regularFitExportOptionSettings by stored::regularFitExportOptions.toState()

    /** The options of a plain fit copy. */
    var regularFitExportOptions: EftExportOptions
        get() = regularFitExportOptionSettings.toEftExportOptions()
        set(value) {
            // Setting builds a new settings object, which the state takes as a change and saves.
            regularFitExportOptionSettings = FitExportOptionSettings(value)
        }

    private var fitExportOptionsDialogSettings by stored::fitExportOptionsDialogValues.toState()

    /** The options last chosen in the "Copy with Options" dialog. */
    var fitExportOptionsDialogValues: EftExportOptions
        get() = fitExportOptionsDialogSettings.toEftExportOptions()
        set(value) {
            fitExportOptionsDialogSettings = FitExportOptionSettings(value)
        }

    /** The skill set of new fits. */
    var defaultSkillSetId: Int by stored::defaultSkillSetId.toState()

    /** In milliseconds. */
    var cargoPackingDialogBattleDuration: Int by stored::cargoPackingDialogBattleDuration.toState()

    val mainWindow = FitWindowSettings(stored.mainWindow)

    /**
     * Kept index-aligned with stored.secondaryFitWindows; add and remove change both lists at the
     * same index.
     */
    private val secondaryFitWindowList =
        mutableStateListOf(*stored.secondaryFitWindows.map { FitWindowSettings(it) }.toTypedArray())

    /** The settings of the open secondary fit windows. */
    val secondaryFitWindows: List<FitWindowSettings>
        get() = secondaryFitWindowList

    /** Adds the settings of a new secondary window showing the fit [fitId]. */
    fun addSecondaryFitWindow(fitId: Int): FitWindowSettings {
        val storedWindow = StoredFitWindowSettings(fitId = fitId)
        // Added to the stored list first, so the save below includes it.
        stored.secondaryFitWindows.add(storedWindow)
        return FitWindowSettings(storedWindow).also {
            secondaryFitWindowList.add(it)
            save()
        }
    }

    /** Removes the settings of a closed secondary fit window. */
    fun removeSecondaryFitWindow(windowSettings: FitWindowSettings) {
        // FitWindowSettings does not override equals, so this finds the very object passed in.
        val index = secondaryFitWindowList.indexOf(windowSettings)
        // Removing a window that is not listed changes nothing and saves nothing.
        if (index < 0)
            return
        secondaryFitWindowList.removeAt(index)
        // The same index keeps the stored list in step with the state list.
        stored.secondaryFitWindows.removeAt(index)
        save()
    }

    val marketTreeWindow = WindowSettingsWithOpenState(stored.marketTreeWindow)

    val tournamentWindow = TournamentWindowSettings(stored.tournamentWindow)

    val graphs = GraphSettings(stored.graphs)

    /**
     * The saved position and size of a window; null when not saved yet.
     */
    open inner class WindowSettings internal constructor(private val storedBounds: StoredWindowBounds) {

        // A position is restored only when both x and y were saved; a size likewise needs both
        // width and height.
        private var positionState: WindowPosition? by mutableStateOf(
            storedBounds.x?.let { x -> storedBounds.y?.let { y -> WindowPosition(x.dp, y.dp) } }
        )

        private var sizeState: DpSize? by mutableStateOf(
            storedBounds.width?.let { width -> storedBounds.height?.let { height -> DpSize(width.dp, height.dp) } }
        )

        /** Only an absolute position is saved; any other is saved as none. */
        var position: WindowPosition?
            get() = positionState
            set(value) {
                // A position that is not absolute is saved as none, so the default position is
                // used next time.
                val absolutePosition = value as? WindowPosition.Absolute
                positionState = absolutePosition
                // Rounded to whole dp; 100.6 dp is saved as 101.
                storedBounds.x = absolutePosition?.x?.value?.roundToInt()
                storedBounds.y = absolutePosition?.y?.value?.roundToInt()
                save()
            }

        var size: DpSize?
            get() = sizeState
            set(value) {
                sizeState = value
                // Rounded like the position; a null size clears both fields.
                storedBounds.width = value?.width?.value?.roundToInt()
                storedBounds.height = value?.height?.value?.roundToInt()
                save()
            }
    }

    /** The settings of a window showing a fit. */
    inner class FitWindowSettings internal constructor(stored: StoredFitWindowSettings) : WindowSettings(stored) {

        /** The id of the fit shown in the window. */
        var fitId: Int? by stored::fitId.toState()
    }

    inner class WindowSettingsWithOpenState internal constructor(
        stored: StoredWindowSettingsWithOpenState
    ) : WindowSettings(stored) {

        var open: Boolean by stored::open.toState()
    }

    inner class TournamentWindowSettings internal constructor(
        stored: StoredTournamentWindowSettings
    ) : WindowSettings(stored) {

        /** The tournament shown in the window; null when the window is closed. */
        var tournamentId: String? by stored::tournamentId.toState()
    }

    /**
     * The settings of the graphs window's panes.
     */
    inner class GraphSettings internal constructor(stored: StoredGraphSettings) {

        val damage = DamageGraphSettings(stored.damage)
        val ecm = EcmGraphSettings(stored.ecm)
        val neutralization = NeutralizationGraphSettings(stored.neutralization)
        val genericEffect = GenericEffectGraphSettings(stored.genericEffect)
        /**
         * These states save on every change, like the settings above.
         */
        val virtualFitScanResolution: MutableState<Double> = stored.lockTime::virtualFitScanResolution.toState()
        val includeWebDrones: MutableState<Boolean> = stored.webs::includeDrones.toState()
        val includeTargetPaintingDrones: MutableState<Boolean> = stored.targetPainting::includeDrones.toState()
        val includeTargetingRangeDampeningDrones: MutableState<Boolean> =
            stored.targetingRangeDampening::includeDrones.toState()
        val includeScanResolutionDampeningDrones: MutableState<Boolean> =
            stored.scanResolutionDampening::includeDrones.toState()
        val includeTurretRangeDisruptingDrones: MutableState<Boolean> =
            stored.turretRangeDisruption::includeDrones.toState()
        val includeRepairBots: MutableState<Boolean> = stored.remoteRepairs::includeDrones.toState()

        inner class DamageGraphSettings internal constructor(stored: StoredDamageGraphSettings) {
            val includeDrones = stored::includeDrones.toState()
            val includeWreckingShots = stored::includeWreckingShots.toState()
            val showVolley = stored::showVolley.toState()
            val virtualTargetSignatureRadius = stored::vtSigRadius.toState()
            val virtualTargetMaxVelocity = stored::vtMaxVelocity.toState()
        }

        inner class EcmGraphSettings internal constructor(stored: StoredEcmGraphSettings) {
            val includeDrones = stored::includeDrones.toState()
            val showChanceToJam = stored::showChanceToJam.toState()
            val virtualTargetSensorStrength = stored::vtSensorStrength.toState()
            val virtualTargetSensorType = stored::vtSensorType.toState()
        }

        inner class GenericEffectGraphSettings internal constructor(stored: StoredGenericEffectGraphSettings) {
            val effectStrength = stored::effect.toState()
            val optimalRange = stored::optimal.toState()
            val falloffRange = stored::falloff.toState()
        }

        inner class NeutralizationGraphSettings internal constructor(stored: StoredNeutralizationGraphSettings) {
            val includeDrones = stored::includeDrones.toState()
            val includeNosferatus = stored::includeNosferatus.toState()
        }
    }

    companion object {

        /**
         * Loads the settings from [file]; a missing file gives the defaults, and so does an
         * unreadable one, which is kept beside as a ".bak" file.
         */
        fun load(file: File): IxlavikSettings =
            IxlavikSettings(file, readDataFile(file, StoredSettings.serializer(), ::StoredSettings))
    }
}
