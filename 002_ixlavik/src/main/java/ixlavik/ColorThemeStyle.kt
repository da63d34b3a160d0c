package ixlavik

/**
 * The color theme of the application; [System] follows the system's light or dark setting.
 */
enum class ColorThemeStyle {
    /**
     * IxlavikWindowEnvironment maps System to isSystemInDarkTheme(), Light to false and Dark to
     * true.
     */
    System,
    Light,
    Dark
}
