/*
 * Separates two kinds of effect addition, each keeping the fit it comes from.
 */
package ixlavik.ui.tournaments

import ixlavik.fitting.Fit

private sealed class EffectAddition(val sourceFit: Fit) {
    class CommandFit(sourceFit: Fit) : EffectAddition(sourceFit)
    class FriendlyEffect(sourceFit: Fit) : EffectAddition(sourceFit)
}
