package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/** The program's version; the same as the project's in the pom. */
const val IxlavikVersion = "1.0.0"

/**
 * The program's name, version and purpose, and the notice about the game's trademarks.
 */
@Composable
fun AboutDialogContent(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Ixlavik", style = IxlavikTheme.textStyles.largeHeading)
        // The version is a literal kept in step with the pom by hand. Nothing here reads it from
        // the build.
        Text("Version $IxlavikVersion")
        Text("A ship-fitting tool for EVE Online.", textAlign = TextAlign.Center)
        // Shown smaller and dimmer than the lines above it.
        Text(
            text = "EVE Online and all associated names are trademarks of their owner, with whom this program " +
                    "is not affiliated.",
            style = IxlavikTheme.textStyles.detailedText(),
            textAlign = TextAlign.Center
        )
    }
}
