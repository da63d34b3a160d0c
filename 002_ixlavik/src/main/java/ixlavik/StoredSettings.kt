/*
 * Holds the application's stored user settings in one serializable data class. Every property has
 * a default, so a key missing from stored data falls back to that default.
 */
package ixlavik

import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

@Serializable
internal data class StoredSettings(
  val mainWindow: StoredFitWindowSettings = StoredFitWindowSettings(),

  @SerialName("secondaryWindows")
  val secondaryFitWindows: MutableList<StoredFitWindowSettings> = ArrayList(),

  val marketTreeWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),

  val tournamentWindow: StoredTournamentWindowSettings = StoredTournamentWindowSettings(),

  var defaultSkillSetId: Int = BuiltInSkillSets.default.skillSetId,

  // In milliseconds
  var cargoPackingDialogBattleDuration: Int = 10.minutes.inWholeMilliseconds.toInt(),

  var activeTournamentId: String? = null,

  var colorThemeStyle: ColorThemeStyle = ColorThemeStyle.System,

  var uiScalePct: Int = (defaultApplicationUiScale * 100).roundToInt(),

  @SerialName("fitExportOptionsDialog")
  var fitExportOptionsDialogValues: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),

  @SerialName("fitExportOptions")
  var regularFitExportOptions: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),

  val graphs: StoredGraphSettings = StoredGraphSettings()
)
