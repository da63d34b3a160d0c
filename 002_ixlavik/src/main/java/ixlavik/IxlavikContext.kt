package ixlavik

import eve.data.EveData
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentsContext
import ixlavik.ui.EveAutoSuggest
import ixlavik.ui.fiteditor.FitEditorSavedFitState
import java.io.File
import java.util.WeakHashMap

/**
 * The folder of the program's data files: the system property "ixlavik.dataDir" when set, else
 * ".ixlavik" in the user's home folder.
 */
val ixlavikDataDir: File
    get() = System.getProperty("ixlavik.dataDir")?.let(::File) ?: File(System.getProperty("user.home"), ".ixlavik")

/**
 * What the whole program works with; set up once, by [initialize], before anything reads it.
 */
object IxlavikContext {

    // Reading any of these before initialize throws UninitializedPropertyAccessException.
    lateinit var eveData: EveData
        private set

    lateinit var autoSuggest: EveAutoSuggest
        private set

    lateinit var settings: IxlavikSettings
        private set

    lateinit var skillSets: SkillSetsContext
        private set

    lateinit var fits: FitsContext
        private set

    lateinit var tournaments: TournamentsContext
        private set

    /**
     * Sets up the context with the game's data and the settings, keeping the user's data files in
     * [dataDir].
     */
    fun initialize(eveData: EveData, settings: IxlavikSettings, dataDir: File) {
        // Made first, since the contexts below keep their files in it.
        dataDir.mkdirs()
        this.eveData = eveData
        this.settings = settings
        autoSuggest = EveAutoSuggest(eveData)
        // Skill sets come before fits, because FitsContext takes them to resolve each fit's skill
        // levels.
        skillSets = SkillSetsContext(File(dataDir, "skillsets.json"), settings)
        fits = FitsContext(File(dataDir, "fits.json"), eveData, settings, skillSets)
        tournaments = TournamentsContext(File(dataDir, "tournaments"), eveData, settings)
    }

    // Weak keys: an entry goes once its fit is referenced nowhere else. WeakHashMap is not
    // thread-safe, hence @Synchronized below.
    private val fitEditorSavedFitStates = WeakHashMap<Fit, FitEditorSavedFitState>()

    /**
     * The fit editor's state of the fit, kept while the fit is, so that showing the fit again keeps its edit history.
     */
    @Synchronized
    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorSavedFitState =
        fitEditorSavedFitStates.getOrPut(fit) { FitEditorSavedFitState() }
}
