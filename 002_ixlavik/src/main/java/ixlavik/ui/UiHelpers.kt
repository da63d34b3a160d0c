package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import compose.input.KeyShortcut
import compose.utils.EasyTooltipPlacement
import compose.utils.TooltipDefaults
import compose.utils.tooltip
import eve.data.ImplantType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType

/**
 * A tooltip showing [text], followed by [keyShortcut], dimmer, when given.
 */
fun Modifier.tooltip(
    text: String,
    keyShortcut: KeyShortcut? = null,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
): Modifier = this.tooltip(placement = placement) {
    // The shortcut goes on its own line under the text.
    Column {
        Text(text)
        if (keyShortcut != null)
            // The shortcut's toString is shown as is, dimmed to the medium content alpha.
            Text(keyShortcut.toString(), color = LocalContentColor.current.copy(alpha = ContentAlpha.medium))
    }
}

/** Applies [block] to this modifier only when [condition] holds. */
fun Modifier.thenIf(condition: Boolean, block: Modifier.() -> Modifier): Modifier =
    if (condition) block() else this

fun ShipType.shortName(): String = name

/** The mode's name without the ship's name and " Mode", e.g. "Defense". */
fun TacticalModeType.shortName(): String =
    name.removePrefix(shipType.name).removeSuffix(" Mode").trim()

/** The subsystem's name without the ship's name, and also without its kind unless [includeKind]. */
fun SubsystemType.shortName(includeKind: Boolean): String {
    // For example, with ship name "Foo", "Foo Defensive - Bar" becomes "Defensive - Bar"; if the
    // kind's displayName is "Defensive", the name without the kind is "Bar".
    val withKind = name.removePrefix(shipType.name).trim()
    // removePrefix changes nothing when the prefix is absent, so a name that does not have this
    // form is only trimmed.
    return if (includeKind) withKind else withKind.removePrefix(kind.displayName).removePrefix(" - ").trim()
}

fun shortName(implantType: ImplantType): String = implantType.name
