package ixlavik.ui

import androidx.compose.ui.awt.ComposeWindow
import ixlavik.fitting.EveItem

/**
 * Holds the [window] showing information about [item], if one is open.
 */
class EveItemInfoWindowState(val item: EveItem<*>) {

    var window: ComposeWindow? = null

}
