package ixlavik.formats

/**
 * Which optional parts of a fit go into its EFT text.
 */
data class EftExportOptions(
    val includeDrones: Boolean,
    val includeCargo: Boolean,
    val includeImplants: Boolean,
    val includeBoosters: Boolean,
) {

    /**
     * Shared presets. Other combinations are built with the data class's copy().
     */
    companion object {

        /** Every optional part included. */
        val includeAll = EftExportOptions(
            includeDrones = true,
            includeCargo = true,
            includeImplants = true,
            includeBoosters = true,
        )
    }
}
