package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import ixlavik.formats.EftExportOptions
import ixlavik.ui.widgets.CheckboxedText

// The same function is in the main-window branch (ui/FitCopier.kt); this file goes when that branch is merged.
/** Checkboxes for the optional parts of a fit's EFT text. */
@Composable
fun FitExportOptionsEditor(options: EftExportOptions, onChange: (EftExportOptions) -> Unit) {
    Column {
        CheckboxedText("Drones", options.includeDrones, { onChange(options.copy(includeDrones = it)) })
        CheckboxedText("Cargo", options.includeCargo, { onChange(options.copy(includeCargo = it)) })
        CheckboxedText("Implants", options.includeImplants, { onChange(options.copy(includeImplants = it)) })
        CheckboxedText("Boosters", options.includeBoosters, { onChange(options.copy(includeBoosters = it)) })
    }
}
