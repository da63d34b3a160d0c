package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.BoosterType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.IxlavikSettings
import java.io.File

/**
 * What a tournament allows in its matches.
 */
interface TournamentRules {

    fun isShipLegal(shipType: ShipType): Boolean

    fun isModuleLegal(moduleType: ModuleType): Boolean

    fun isBoosterLegal(boosterType: BoosterType): Boolean
}

/**
 * A tournament the program knows, and how to make its [rules].
 */
class TournamentDescriptor(
    val id: String,
    val name: String,
    val shortName: String,
    private val rulesFactory: (EveData) -> TournamentRules,
) {

    /**
     * Built on first use, since the factory needs EveData. Later calls ignore their eveData
     * argument.
     */
    private var rules: TournamentRules? = null

    /** The tournament's rules; the same instance on each call. */
    @Synchronized
    fun rules(eveData: EveData): TournamentRules = rules ?: rulesFactory(eveData).also { rules = it }

    override fun toString() = name
}

/**
 * Rules that allow ships of the listed groups only, no capital-size modules, and only synth boosters.
 */
private class AllianceTournamentRules(private val legalShipGroupIds: Set<Int>) : TournamentRules {

    /**
     * Legal only if the ship's group is in the set given for the tournament.
     */
    override fun isShipLegal(shipType: ShipType) = shipType.groupId in legalShipGroupIds

    /**
     * Judged by name prefix alone: any module named "Capital …" is illegal.
     */
    override fun isModuleLegal(moduleType: ModuleType) = !moduleType.name.startsWith("Capital ")

    /**
     * Likewise by name: boosters not named "Synth …" are illegal.
     */
    override fun isBoosterLegal(boosterType: BoosterType) = boosterType.name.startsWith("Synth ")
}

/** The known tournaments, by id; the latest first. */
val tournamentDescriptorById: Map<String, TournamentDescriptor> = listOf(
    // Frigates, cruisers and tactical destroyers; no strategic cruisers
    TournamentDescriptor("at21", "Alliance Tournament XXI", "AT21") { AllianceTournamentRules(setOf(25, 26, 1305)) },
    // Frigates and cruisers only
    TournamentDescriptor("at20", "Alliance Tournament XX", "AT20") { AllianceTournamentRules(setOf(25, 26)) },
).associateBy { it.id }

/**
 * The tournaments: whether the current one's rules apply, and each one's saved compositions, kept in files in [dir].
 */
class TournamentsContext internal constructor(
    private val dir: File,
    private val eveData: EveData,
    private val settings: IxlavikSettings,
) {

    /** Whether the current tournament's rules apply; not saved, so each run starts using them. */
    var useCurrentTournamentRules: Boolean by mutableStateOf(true)

    /** The rules that apply now; null when there is no current tournament, or its rules aren't used. */
    val activeRules: TournamentRules?
        get() = if (useCurrentTournamentRules)
            /**
             * An active id with no descriptor in tournamentDescriptorById also gives null.
             */
            settings.activeTournamentId?.let(tournamentDescriptorById::get)?.rules(eveData)
        else
            null

    /**
     * One Tournament per id, so all callers share its compositions and its file writer.
     */
    private val tournamentById = mutableMapOf<String, Tournament>()

    /** The tournament, with its compositions, read from its file the first time. */
    @Synchronized
    fun tournament(descriptor: TournamentDescriptor): Tournament = tournamentById.getOrPut(descriptor.id) {
        // The file is named after the id, e.g. "at21.json".
        Tournament(descriptor, File(dir, "${descriptor.id}.json"))
    }
}
