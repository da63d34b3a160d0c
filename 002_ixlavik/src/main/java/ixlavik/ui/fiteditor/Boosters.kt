/*
 * Builds the boosters section of the fit editor grid: a title row, one row for each fitted
 * booster, and a trailing empty row for adding a booster. Each edit (replace, remove, toggle
 * enabled, toggle side effects) is built as a FitEditingAction and run through the fit editor
 * undo/redo queue with performAndAppend, so it can be undone. A booster row offers a selector
 * editor whose suggestions are narrowed by slot and by any active tournament rules, plus carousel
 * key shortcuts, clipboard context actions and a side-effect menu. Side effects show as numbered
 * circles, filled when active, and clicking a circle toggles it.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.BoosterType
import eve.data.asPercentageWithPrecisionAtMost
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.MenuCheckbox
import ixlavik.ui.widgets.MenuItemHeading
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SlotRow
import ixlavik.ui.widgets.emptyIcon
import ixlavik.utils.CompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

/**
 * Returns how many grid rows the section used: one title row, one row per fitted booster and one
 * empty row. For example, two boosters starting at row 10 fill rows 10 to 13 and return 4.
 */
@Composable
fun GridScope.BoosterSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    var rowIndex = firstRowIndex

    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Boosters"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current

    // rowIndexInSection is used only for the test tag. The slot actions are keyed by the booster's
    // own slot index, not by its position in the list.
    for ((rowIndexInSection, booster) in fit.boosters.fitted.withIndex()) {
        inRow(rowIndex++) {
            BoosterSlotRow(
                testTag = "booster-row-$rowIndexInSection",
                booster = booster,
                actions = rememberBoosterSlotActions(fit, booster.type.slotIndex, undoRedoQueue),
            )
        }
    }

    // empty row at the end
    inRow(rowIndex++) {
        // Fitting from the empty row never preserves an enabled state, so the new booster starts
        // enabled. A null action, when the same type is already fitted, queues nothing.
        EmptyBoosterSlotRow(
            fitBooster = { boosterType ->
                replaceBoosterAction(fit, boosterType, preserveEnabledState = false)?.let {
                    undoRedoQueue.performAndAppend(it)
                }
            }
        )
    }

    return rowIndex - firstRowIndex
}

/**
 * Looks up the slot that the new type belongs to, so fitting a type replaces whatever occupies
 * that slot. Returns null when that slot already holds the same type, so callers can skip queueing
 * a no-op edit.
 */
internal fun replaceBoosterAction(
    fit: Fit,
    newBoosterType: BoosterType,
    preserveEnabledState: Boolean,
): FitEditingAction? {
    val slotIndex = newBoosterType.slotIndex

    val currentBooster = fit.boosters.inSlot(slotIndex)

    if (currentBooster?.type == newBoosterType) {
        // nothing changed
        return null
    }

    // Null when the slot is empty, so the replacement acts as a plain addition.
    val previousBooster = currentBooster?.let {
        BoosterInfo(currentBooster.type, currentBooster.enabledState.value)
    }

    // The old enabled state carries over only when it is asked for and a booster was present. In
    // every other case the new booster is enabled.
    val newBooster = BoosterInfo(
        newBoosterType,
        if (preserveEnabledState && currentBooster != null) {
            currentBooster.enabledState.value
        } else {
            true
        },
    )

    return BoosterReplacement(
        fit,
        previousBooster,
        newBooster,
    )
}

/**
 * Returns null for an empty slot. Otherwise it returns a replacement from the current booster,
 * with its enabled state, to nothing, so undo restores both.
 */
private fun removeBoosterAction(
    fit: Fit,
    slotIndex: Int,
): FitEditingAction? {
    val currentBooster = fit.boosters.inSlot(slotIndex) ?: return null

    return BoosterReplacement(
        fit,
        BoosterInfo(
            currentBooster.type,
            currentBooster.enabledState.value,
        ),
        null
    )
}

/**
 * The target state is worked out once, when the action is created. Perform sets it and revert sets
 * its opposite, so undo and redo set fixed values instead of flipping the current one. The booster
 * is looked up again by slot index inside each step, so the slot must be occupied whenever the
 * action runs, or the !! throws.
 */
private fun toggleEnabledStateAction(
    fit: Fit,
    slotIndex: Int,
): FitEditingAction {
    val booster = fit.boosters.inSlot(slotIndex)!!

    val newState = !booster.enabledState.value

    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            val booster = fit.boosters.inSlot(slotIndex)!!
            setEnabled(booster, newState)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            val booster = fit.boosters.inSlot(slotIndex)!!
            setEnabled(booster, !newState)
        }
    }
}

/**
 * Records, for each requested pair, the side effect's current state as prevState. Returns null
 * when every pair is already at its target. For example, asking for all true when both side
 * effects are active gives null. Otherwise all edits are combined into one composite action, so
 * they are undone as a single step.
 */
private fun setSideEffectsActive(
    booster: Booster,
    sideEffectsActiveState: Collection<Pair<BoosterType.SideEffect, Boolean>>,
): FitEditingAction? {
    val fit = booster.fit

    val edits = sideEffectsActiveState.map { (sideEffect, newState) ->
        SetSideEffectState(
            fit = fit,
            slotIndex = booster.type.slotIndex,
            sideEffect = sideEffect,
            prevState = booster.isSideEffectActive(sideEffect),
            newState = newState,
        )
    }

    if (edits.all { it.newState == it.prevState }) {
        // nothing changed
        return null
    }

    return compositeFitEditingAction(edits)
}

/**
 * Captures the current state at creation, so undo returns to exactly that state.
 */
private fun toggleSideEffectActive(
    booster: Booster,
    sideEffect: BoosterType.SideEffect,
): FitEditingAction {
    val prevState = booster.isSideEffectActive(sideEffect)

    return SetSideEffectState(
        fit = booster.fit,
        slotIndex = booster.type.slotIndex,
        sideEffect = sideEffect,
        prevState = prevState,
        newState = !prevState,
    )
}

/**
 * A null receiver means the empty row. It gets the general booster auto-suggest and needs no
 * carousel. For a fitted booster the carousel must be non-null, and an empty query returns the
 * carousel's items in place of search results.
 */
@Composable
private fun BoosterType?.rememberAutoSuggest(
    carousel: Carousel<BoosterType>?,
): suspend (String) -> List<BoosterType>? {
    if (this == null)
        return IxlavikContext.autoSuggest.boosterTypes

    carousel!!
    val autoSuggest = IxlavikContext.autoSuggest.rememberForBoosterTypes(this.slot)
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

/**
 * When tournament rules are active, wraps the suggester so illegal boosters are dropped from its
 * results. The wrapper is remembered for each suggester and rule set, so it is not rebuilt on
 * every recomposition.
 */
@Composable
private fun (suspend (String) -> List<BoosterType>?).withActiveTournamentRules(): suspend (String) -> List<BoosterType>? {
    val tournamentRules = IxlavikContext.tournaments.activeRules

    return if (tournamentRules != null) {
        remember(this, tournamentRules) {
            filterResults { tournamentRules.isBoosterLegal(it) }
        }
    } else {
        this
    }
}

@Composable
private fun GridScope.GridRowScope.BoosterSelectorRow(
    currentBooster: BoosterType?,
    carousel: Carousel<BoosterType>?,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val boosterTypeFilter = currentBooster.rememberAutoSuggest(carousel).withActiveTournamentRules()

    // itemFilter repeats the slot and legality checks for market-group browsing, which does not go
    // through the auto-suggest filter.
    val tournamentRules = IxlavikContext.tournaments.activeRules

    ItemSelectorRow(
        onItemSelected = onBoosterSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = boosterTypeFilter,
        suggestedItemContent = { boosterType -> Text(boosterType.slotName()) },
        placeholder = "Booster name",
        marketGroup = IxlavikContext.eveData.marketGroups.boosters,
        itemFilter = { it is BoosterType && (currentBooster == null || it.slotIndex == currentBooster.slotIndex) && (tournamentRules == null || tournamentRules.isBoosterLegal(it)) },
        autoFocus = currentBooster == null,
    )
}

/**
 * Builds the label from the slot number, e.g. slot 3 gives "Slot 3".
 */
fun BoosterType.slotName(): String = "Slot $slot"

/**
 * Lays out a filled booster row. Column 0 holds the enabled toggle, column 2 the carousel name,
 * column 3 the side effects (the next cell starts at column 5), column 5 the slot label and column
 * 6 the displayed effect.
 */
@Composable
private fun GridScope.GridRowScope.BoosterSlotContent(
    booster: Booster,
    carousel: Carousel<BoosterType>,
    onToggleEnabled: () -> Unit,
) {
    // The press is consumed, so clicking the icon only toggles the enabled state.
    cell(0) {
        Icons.ItemEnabledState(
            enabled = booster.enabled,
            modifier = Modifier
                .onMousePress(consumeEvent = true) { onToggleEnabled() }
        )
    }

    TypeIconCell(booster)

    cell(2) {
        CarouselSlotContent(
            carousel,
            booster.type,
            Modifier.fillMaxWidth(),
        ) { boosterType ->
            boosterType.name
        }
    }

    cell(3, 2) {
        SideEffectsWidget(booster)
    }

    cell(5) {
        Text(
            booster.type.slotName(),
        )
    }

    cell(6) {
        val fit = LocalFit.current
        TextAndTooltipCell(displayedBoosterEffect(fit, booster))
    }
}

/**
 * Draws one circle per side effect of the booster type, each 80% of the slot row height, in the
 * order of the type's side-effect list.
 */
@Composable
private fun SideEffectsWidget(booster: Booster) {
    Row(
        horizontalArrangement = Arrangement
            .spacedBy(IxlavikTheme.spacing.xxxsmall),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in booster.type.sideEffects.indices) {
            SideEffectCircle(
                booster = booster,
                sideEffectIndex = i,
                modifier = Modifier
                    .size(
                        IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f,
                    )
            )
        }
    }
}

/**
 * Formats the magnitude as a percentage with at most one decimal digit, followed by the penalized
 * attribute's display name, or its internal name when it has no display name.
 */
fun Booster.sideEffectDisplayText(sideEffect: BoosterType.SideEffect): String {
    return buildString {
        append(
            sideEffectMagnitude(sideEffect).asPercentageWithPrecisionAtMost(1, true)
        )
        append(" ")
        append(sideEffect.penalizedAttribute.displayName ?: sideEffect.penalizedAttribute.name)
    }
}

@Composable
private fun SideEffectCircle(
    booster: Booster,
    sideEffectIndex: Int,
    modifier: Modifier,
) {
    // The index, not the side effect, is passed in so the circle can print its one-based number.
    val sideEffect = booster.type.sideEffects[sideEffectIndex]

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current

    val textColor = LocalContentColor.current
    val density = LocalDensity.current

    val textMeasurer = rememberTextMeasurer()
    val circleColor = IxlavikTheme.colors.base().primary
    // Read during composition and captured by the draw cache, so a toggle recomposes and rebuilds
    // the cached style.
    val drawCircleInside = booster.isSideEffectActive(sideEffect)

    Box(
        modifier = modifier
            .graphicsLayer()
            .drawWithCache {
                // Active side effects get a filled disc, inactive ones a 1.5dp outline.
                val circleStyle = if (drawCircleInside) {
                    Fill
                } else {
                    Stroke(
                        width = with(density) { 1.5.dp.toPx() },
                    )
                }

                val textLayoutResult = textMeasurer.measure(
                    text = (sideEffectIndex + 1).toString(),
                    style = IxlavikTheme.textStyles.sideEffectWidget,
                )

                // Centers the label. For example, a 40px box with a 10×14px label gives an offset
                // of (15, 13).
                val textOffset = Offset(
                    x = (size.width - textLayoutResult.size.width) / 2f,
                    y = (size.height - textLayoutResult.size.height) / 2f,
                )

                // The radius is half the smaller side, so the circle fits inside the box.
                onDrawBehind {
                    drawCircle(
                        color = circleColor,
                        radius = size.minDimension / 2,
                        style = circleStyle,
                    )

                    drawText(
                        textLayoutResult = textLayoutResult,
                        color = textColor,
                        topLeft = textOffset,
                    )
                }
            }
            .onMousePress(consumeEvent = true) {
                // Clicking goes through the undo queue, so each toggle can be undone on its own.
                undoRedoQueue.performAndAppend(
                    toggleSideEffectActive(booster, sideEffect)
                )
            }
            .tooltip(
                booster.sideEffectDisplayText(sideEffect),
            ),
    )
}

/**
 * Parses the clipboard text as a booster. With a slot index, a booster for a different slot is
 * silently ignored. With null, used by the empty row, any booster is fitted.
 */
private fun SlotContextAction.Companion.pasteBooster(
    clipboardManager: ClipboardManager,
    slotIndex: Int?,
    fitBooster: (BoosterType) -> Unit,
): SlotContextAction =
    pasteFromClipboard(clipboardManager, ::boosterFromClipboardText) {
        if (slotIndex != null) {
            if (slotIndex == it.slotIndex)
                fitBooster(it)
        } else {
            fitBooster(it)
        }
    }

@Composable
internal fun GridScope.BoosterSlotRow(
    testTag: String,
    booster: Booster,
    actions: BoosterSlotActions,
) {
    // Counts recompositions under the row's test tag.
    CompositionCounters.recomposed(testTag)

    val boosterType = booster.type
    // The carousel depends on the booster type and on the active tournament rules, so changing the
    // rules rebuilds it.
    val carousel = rememberBoosterCarousel(boosterType, IxlavikContext.tournaments.activeRules)

    val clipboardManager = LocalClipboardManager.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val fit = LocalFit.current

    // Remembered against every captured value, so the menu is rebuilt only when one of them
    // changes.
    val contextActions = remember(booster, actions, clipboardManager, undoRedoQueue, windowManager, fit) {
        listOf(
            SlotContextAction.showInfo(windowManager, booster),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, booster::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, booster::clipboardText),
            SlotContextAction.pasteBooster(clipboardManager, boosterType.slotIndex) {
                // A pasted booster does not inherit the enabled state of the one it replaces.
                actions.fitBooster(it, false)
            },
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
            SlotContextAction.addToCargo(undoRedoQueue, fit, boosterType),
        )
    }

    val sideEffectActions = sideEffectContextActions(booster)

    // Carousel shortcuts step through neighbouring types. These keep the enabled state and request
    // the carousel animation.
    val carouselModifier = Modifier
        .carouselShortcuts(
            carousel = carousel,
            currentItem = boosterType,
            setItem = remember(actions) {
                { newBoosterType: BoosterType ->
                    actions.fitBooster(newBoosterType, true, true)
                }
            },
        )
        .then(sideEffectActions.toModifier())

    // True when no rules are active. Otherwise it reflects whether the fitted type is legal.
    val isFittable = with(IxlavikContext.tournaments) {
        val activeRules = activeRules

        remember(activeRules, boosterType) {
            activeRules == null || activeRules.isBoosterLegal(boosterType)
        }
    }

    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = carouselModifier,
        contextActions = contextActions,
        contextActionMenuAddition = { closeMenu ->
            SideEffectContextMenuItems(
                contextActions = sideEffectActions,
                closeMenu = closeMenu,
            )
        },
        isFittingAllowed = isFittable,
        editor = { onEditingCompleted: () -> Unit ->
            BoosterSelectorRow(
                currentBooster = booster.type,
                carousel = carousel,
                onBoosterSelected = { newBoosterType ->
                    val preserveEnabledState = newBoosterType in carousel.items
                    actions.fitBooster(newBoosterType, preserveEnabledState)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            BoosterSlotContent(
                booster = booster,
                carousel = carousel,
                onToggleEnabled = actions.toggleEnabled,
            )
        },
    )
}

/**
 * The list of active flags is a remember key, so the menu is rebuilt whenever any side effect is
 * toggled. "Activate All" is enabled only when at least one side effect is inactive, and
 * "Deactivate All" only when at least one is active.
 */
@Composable
private fun sideEffectContextActions(booster: Booster): List<SlotContextAction> {
    val fit = booster.fit

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current

    val sideEffectActive = booster.type.sideEffects.map { booster.isSideEffectActive(it) }

    return remember(fit, undoRedoQueue, booster, sideEffectActive) {
        listOf(
            SlotContextAction(
                "Activate All",
                sideEffectActive.any { !it },
                { MenuCheckbox(isChecked = true) },
                FitEditorKeyShortcuts.activateAllBoosterSideEffects,
            ) {
                // A null result, when every side effect is already active, queues nothing.
                setSideEffectsActive(booster, booster.type.sideEffects.map { it to true })?.let {
                    undoRedoQueue.performAndAppend(it)
                }
            },
            SlotContextAction(
                "Deactivate All",
                sideEffectActive.any { it },
                { MenuCheckbox(isChecked = false) },
                FitEditorKeyShortcuts.deactivateAllBoosterSideEffects,
            ) {
                setSideEffectsActive(booster, booster.type.sideEffects.map { it to false })?.let {
                    undoRedoQueue.performAndAppend(it)
                }
            },
        ) + booster.type.sideEffects.mapIndexed { i, sideEffect ->
            SlotContextAction(
                booster.sideEffectDisplayText(sideEffect),
                icon = if (booster.isSideEffectActive(sideEffect)) {
                    { MenuCheckbox(isChecked = true) }
                } else {
                    emptyIcon
                },
                shortcuts = FitEditorKeyShortcuts.toggleBoosterSideEffect.getOrNull(i),
                action = {
                    undoRedoQueue.performAndAppend(
                        toggleSideEffectActive(booster, sideEffect),
                    )
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.SideEffectContextMenuItems(
    contextActions: List<SlotContextAction>,
    closeMenu: () -> Unit,
) {
    MenuSeparator()
    MenuItemHeading("Side Effects", false)

    // Worked out over the whole list, so every item gets the same layout whether or not it has its
    // own shortcut.
    val hasKeyShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }

    contextActions.forEach { contextAction ->
        MenuItem(
            contextAction = contextAction,
            hasKeyShortcuts = hasKeyShortcuts,
            closeMenu = closeMenu,
        )
    }
}

/**
 * Has no content of its own. Pasting accepts a booster for any slot, and the selector opens with
 * no current booster, so it autofocuses and searches all booster types.
 */
@Composable
internal fun GridScope.EmptyBoosterSlotRow(
    fitBooster: (BoosterType) -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current

    val contextActions = listOf(
        SlotContextAction.pasteBooster(clipboardManager, null, fitBooster)
    )

    SlotRow(
        modifier = Modifier.testTag("booster-row-empty"),
        contextActions = contextActions,
        editor = { onEditingCompleted ->
            BoosterSelectorRow(
                currentBooster = null,
                carousel = null,
                onBoosterSelected = {
                    fitBooster(it)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { },
    )
}

/**
 * Creates the callbacks for one fitted slot. Each callback returns early once the slot actions are
 * stale.
 */
@Composable
internal fun rememberBoosterSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
): BoosterSlotActions {
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        BoosterSlotActions(
            { boosterType, preserveEnabledState, triggerCarouselAnimation ->
                if (stale) return@BoosterSlotActions
                replaceBoosterAction(
                    fit = fit,
                    newBoosterType = boosterType,
                    preserveEnabledState = preserveEnabledState,
                )?.let {
                    // withCarouselAnimation attaches the flag from the carousel shortcut, so only
                    // carousel-driven changes animate.
                    undoRedoQueue.performAndAppend(
                        it.withCarouselAnimation(triggerCarouselAnimation)
                    )
                }
            },
            clear = {
                if (stale) return@BoosterSlotActions

                removeBoosterAction(
                    fit = fit,
                    slotIndex = slotIndex,
                )?.let {
                    // The removal is tied to markStaleAction with undoRedoTogether, so both are
                    // performed and undone as one step.
                    undoRedoQueue.performAndAppend(
                        it.undoRedoTogether(markStaleAction())
                    )
                }
            },
            toggleEnabled = {
                if (stale) return@BoosterSlotActions

                undoRedoQueue.performAndAppend(
                    toggleEnabledStateAction(
                        fit = fit,
                        slotIndex = slotIndex,
                    )
                )
            },
        )
    }
}
