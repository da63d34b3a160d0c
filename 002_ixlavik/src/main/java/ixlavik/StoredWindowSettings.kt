/*
 * Holds the saved state of windows and of fit export. The three window classes share nullable dp
 * bounds through StoredWindowBounds, and each adds what reopens it: a fit id, an open flag or a
 * tournament id. FitExportOptionSettings copies EftExportOptions' four flags in both directions.
 */
package ixlavik

import ixlavik.formats.EftExportOptions
import kotlinx.serialization.Serializable

/**
 * The saved bounds of a window, in dp; null when never saved.
 */
interface StoredWindowBounds {
    /**
     * The four bounds are nullable one by one, and each class defaults them to null, so stored
     * data without bounds decodes as a window never saved.
     */
    var x: Int?
    var y: Int?
    var width: Int?
    var height: Int?
}

@Serializable
data class StoredFitWindowSettings(
    override var x: Int? = null,
    override var y: Int? = null,
    override var width: Int? = null,
    override var height: Int? = null,
    var fitId: Int? = null,
) : StoredWindowBounds

@Serializable
data class StoredWindowSettingsWithOpenState(
    override var x: Int? = null,
    override var y: Int? = null,
    override var width: Int? = null,
    override var height: Int? = null,
    var open: Boolean = false,
) : StoredWindowBounds

@Serializable
data class StoredTournamentWindowSettings(
    override var x: Int? = null,
    override var y: Int? = null,
    override var width: Int? = null,
    override var height: Int? = null,
    var tournamentId: String? = null, // null = closed
) : StoredWindowBounds

/**
 * The stored form of [EftExportOptions].
 */
@Serializable
data class FitExportOptionSettings(
    val includeDrones: Boolean = true,
    val includeCargo: Boolean = true,
    val includeImplants: Boolean = true,
    val includeBoosters: Boolean = true,
) {

    /**
     * Copies the four flags one to one, so converting back with toEftExportOptions gives the same
     * flags.
     */
    constructor(options: EftExportOptions) : this(
        includeDrones = options.includeDrones,
        includeCargo = options.includeCargo,
        includeImplants = options.includeImplants,
        includeBoosters = options.includeBoosters,
    )

    /**
     * Each flag defaults to true, so stored data that lacks a flag exports with that part
     * included.
     */
    fun toEftExportOptions() = EftExportOptions(
        includeDrones = includeDrones,
        includeCargo = includeCargo,
        includeImplants = includeImplants,
        includeBoosters = includeBoosters,
    )
}
