package ixlavik.ui.graphs

/**
 * The panes of the graphs window.
 */
enum class GraphsWindowPane(val displayName: String) {
    Damage("Damage"),
    CapacitorLevel("Capacitor Level"),
    CapacitorRegeneration("Capacitor Regeneration"),
    ShieldRegeneration("Shield Regeneration"),
    LockTime("Lock Time"),
}
