/*
 * Enumerates the settings panes, each pairing a user-visible label with the composable that
 * renders that pane's content.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Composable

enum class SettingsPane(val displayName: String, val content: @Composable () -> Unit) {
    Appearance("Appearance", { AppearancePane() }),
    FitExportOptions("Fit Export", { FitExportOptionsPane() }),
    SkillSets("Skill Sets", { SkillSetsPane() }),
    Tournaments("Tournaments", { TournamentSettingsPane() }),
    About("About Ixlavik", { AboutPane() });

    /**
     * String conversion yields the label, so About shows as "About Ixlavik" rather than the
     * constant name.
     */
    override fun toString() = displayName

    companion object {
        val default get() = Appearance
    }
}
