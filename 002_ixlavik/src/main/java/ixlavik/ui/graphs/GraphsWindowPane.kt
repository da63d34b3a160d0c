package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import ixlavik.FitHandle

/**
 * The panes of the graphs window; each shows its graph for the fit it is given first.
 */
enum class GraphsWindowPane(val displayName: String, val content: @Composable (initialFitHandle: FitHandle?) -> Unit) {
    /**
     * The pane list shows the entries in declaration order, since GraphsWindow passes the entries
     * unchanged.
     */
    Damage("Damage", { DamageGraphPane(it) }),
    CapacitorLevel("Capacitor Level", { CapacitorLevelGraphPane(it) }),
    CapacitorRegeneration("Capacitor Regeneration", { CapacitorRegenerationGraphPane(it) }),
    ShieldRegeneration("Shield Regeneration", { ShieldRegenerationGraphPane(it) }),
    LockTime("Lock Time", { LockTimeGraphPane(it) }),
}
