package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import compose.input.onKeyShortcut
import eve.data.BoosterType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentRules

/**
 * The alternatives of an item for the same slot, stepped through with keys; the steps wrap around.
 */
class Carousel<T>(val items: List<T>) {

    /**
     * The item after [item]; the first one if [item] is not in the carousel.
     */
    fun next(item: T): T = items[(items.indexOf(item) + 1).mod(items.size)]

    /**
     * The item before [item]; the first one if [item] is not in the carousel.
     */
    fun prev(item: T): T {
        val index = items.indexOf(item)
        // Unlike %, mod never returns a negative number: with 3 items, the item before index 0 is
        // index 2. Both steps throw on an empty list.
        return if (index < 0) items.first() else items[(index - 1).mod(items.size)]
    }
}

/**
 * The booster types of the slot of [boosterType] that are legal under [rules], if any.
 */
@Composable
fun rememberBoosterCarousel(boosterType: BoosterType, rules: TournamentRules?): Carousel<BoosterType> =
    remember(boosterType.slotIndex, rules) {
        // Keyed on the slot index rather than the type, so stepping through the slot keeps the
        // same carousel. With no rules, every booster of the slot is offered.
        Carousel(
            IxlavikContext.eveData.boosterTypes.filter {
                (it.slotIndex == boosterType.slotIndex) && (rules == null || rules.isBoosterLegal(it))
            }
        )
    }

/**
 * The ship's subsystems of the [kind].
 */
@Composable
fun rememberSubsystemCarousel(shipType: ShipType, kind: SubsystemType.Kind): Carousel<SubsystemType> =
    remember(shipType, kind) {
        // Only for ships that have subsystems; getValue throws for any other ship.
        Carousel(IxlavikContext.eveData.subsystemTypeByShipType.getValue(shipType)[kind])
    }

/**
 * The ship's tactical modes, in the order of their kinds.
 */
@Composable
fun rememberTacticalModeCarousel(shipType: ShipType): Carousel<TacticalModeType> =
    remember(shipType) {
        // Only for ships with tactical modes; the !! throws for any other ship.
        Carousel(IxlavikContext.eveData.tacticalModeTypesOrNull(shipType)!!.values.toList())
    }

/**
 * Sets the next or previous item of the [carousel] with the carousel keys.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, currentItem: T, setItem: (T) -> Unit): Modifier =
    onKeyShortcut(FitEditorKeyShortcuts.carouselNext) { setItem(carousel.next(currentItem)) }
        .onKeyShortcut(FitEditorKeyShortcuts.carouselPrev) { setItem(carousel.prev(currentItem)) }

/**
 * The text of the carousel's item, on one line; a change made by a carousel step slides in from the step's side.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    item: T,
    modifier: Modifier = Modifier,
    text: @Composable (T) -> String,
) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Clipping keeps the sliding text inside the cell.
    AnimatedContent(
        targetState = item,
        modifier = modifier.clipToBounds(),
        transitionSpec = {
            if (!undoRedoQueue.animateCarousel)
                ContentTransform(EnterTransition.None, ExitTransition.None)
            else {
                // Any change that is not a step forward slides backward. In a carousel of 2, next
                // and prev give the same item, so every change slides forward.
                val forward = carousel.next(initialState) == targetState
                // Going forward, the new item enters from the right by its full width while the
                // old one leaves to the left.
                slideInHorizontally { if (forward) it else -it } togetherWith
                        slideOutHorizontally { if (forward) -it else it }
            }
        },
    ) {
        Text(text(it), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
