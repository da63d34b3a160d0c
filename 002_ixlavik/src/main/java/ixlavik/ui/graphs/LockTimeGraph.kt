/*
 * Draws lock time against target signature radius for a list of targeting fits, next to a settings
 * area that edits that list. LockTimeGraphPane keeps one saveable list of lockers and hands that
 * same list to both the graph and the editor, so a locker added in the editor is drawn as a new
 * line. LockTimeGraph scales its axes from the lockers and draws one line per locker using
 * lockTime. LockersEditor works out the next line colour once and shares it between the locker
 * list and the virtual-fit form, where a null colour blocks adding.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.asScanResolution
import eve.data.millisAsTimeSec
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.lockTime
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

@Composable
fun LockTimeGraphPane(initialFitHandle: FitHandle?) {
    // The same list instance feeds both the graph and the settings content, so edits in one show
    // up in the other.
    val lockers = rememberSaveableListOfGraphSources(initialFitHandle)
    GraphPaneScaffold(
        graphContent = { modifier -> LockTimeGraph(lockers, modifier) },
        settingsContent = { modifier ->
            LockersEditor(
                lockers = lockers,
                virtualFitScanResolution = IxlavikContext.settings.graphs.virtualFitScanResolution,
                modifier = modifier,
            )
        },
    )
}

private const val MAX_SIGNATURE_RADIUS = 2_000.0
/**
 * Upper bound of the lock-time axis when there are no lockers, because maxOfOrNull returns null on
 * an empty list.
 */
private const val DEFAULT_MAX_LOCK_TIME = 10_000.0

@Composable
private fun LockTimeGraph(
    lockers: List<Locker>,
    modifier: Modifier,
) {
    // The x axis starts at 15 m, and that start value is also used to scale the y axis below.
    val sigRadiusRange = 15.0..MAX_SIGNATURE_RADIUS

    // The longest lock time is against the smallest signature radius
    val maxDisplayedLockTime = lockers
        .maxOfOrNull { lockTime(it.scanResolution, sigRadiusRange.start) }
        ?: DEFAULT_MAX_LOCK_TIME
    // The y axis always starts at zero, and its top is the largest lock time among the lockers.
    val lockTimeRange = 0.0..maxDisplayedLockTime

    // remember(locker) keeps one function instance per locker across recompositions, so a line's
    // function changes only when its locker changes.
    val lines = lockers.map { locker ->
        GraphLine(
            name = locker.name,
            function = remember(locker) { { radius -> lockTime(locker.scanResolution, radius) } },
            lineWidth = 2f,
            lineStyle = locker.lineStyle,
        )
    }

    // X labels are rounded to whole metres, and y values go through millisAsTimeSec, so lock times
    // are treated as milliseconds.
    BasicGraph(
        modifier = modifier,
        xRange = sigRadiusRange,
        yRange = lockTimeRange,
        xAxisFormatter = { "${it.toDecimalWithPrecisionAtMost(0)} m" },
        yAxisFormatter = { millisAsTimeSec(it) },
        lines = lines,
    )
}

@Composable
private fun LockersEditor(
    lockers: MutableList<Locker>,
    virtualFitScanResolution: MutableState<Double>,
    modifier: Modifier,
) {
    // Computed once so the list and the add form agree on the colour the next locker would get.
    val nextLockerColor = nextGraphSourceColor(lockers)

    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge),
        modifier = modifier,
    ) {
        // weight with fill = false lets the list shrink but not stretch, while the add form keeps
        // a fixed 200 dp width.
        LockersList(
            lockers = lockers,
            nextLockerColor = nextLockerColor,
            modifier = Modifier.weight(1f, fill = false),
        )
        AddVirtualLocker(
            lockers = lockers,
            nextLockerColor = nextLockerColor,
            virtualFitScanResolution = virtualFitScanResolution,
            modifier = Modifier.width(200.dp),
        )
    }
}

@Composable
private fun LockersList(
    lockers: MutableList<Locker>,
    nextLockerColor: Color?,
    modifier: Modifier = Modifier,
) {
    GraphSourceList(
        title = "Targeting Fits",
        data = lockers,
        graphSourcesList = lockers,
        gridColumnsWidths = listOf(100.dp),
        gridRowContent = { locker, firstColumnIndex -> LockerRowInfoCells(locker, firstColumnIndex) },
        nextGraphSourceColor = nextLockerColor,
        modifier = modifier,
    )
}

@Composable
private fun GridScope.GridRowScope.LockerRowInfoCells(locker: Locker, firstColumnIndex: Int) {
    cell(firstColumnIndex, alignment = Alignment.CenterEnd) {
        Text(
            text = locker.scanResolution.asScanResolution(),
            modifier = Modifier.tooltip("Scan Resolution"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun AddVirtualLocker(
    lockers: MutableList<Locker>,
    nextLockerColor: Color?,
    virtualFitScanResolution: MutableState<Double>,
    modifier: Modifier,
) {
    Column(modifier.height(140.dp)) {
        Text("Virtual Fit", style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        // The initial text comes from the setting, rounded to at most one decimal. It is read only
        // on first composition, so later changes to the setting don't overwrite typed text.
        var scanResolutionText by rememberSaveable {
            mutableStateOf(virtualFitScanResolution.value.toDecimalWithPrecisionAtMost(1))
        }
        // Null means the text is not a positive number; this drives both the error state and the
        // disabled button.
        val scanResolution by remember { derivedStateOf { scanResolutionText.toDoubleOrNull()?.takeIf { it > 0 } } }
        IxlavikTheme.TextField(
            value = scanResolutionText,
            onValueChange = { scanResolutionText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Scan Resolution:") },
            isError = scanResolution == null,
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fmm" },
            singleLine = true,
        )
        Spacer(Modifier.height(IxlavikTheme.spacing.medium))
        RaisedButtonWithText(
            "Add Virtual Fit",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(
                    when {
                        // The colour check comes first, so when both conditions fail the tooltip
                        // reports the limit rather than the bad value.
                        nextLockerColor == null -> Modifier.tooltip("Max. targeting fits reached")
                        scanResolution == null -> Modifier.tooltip("Illegal scan resolution value")
                        else -> Modifier
                    }
                ),
            enabled = nextLockerColor != null && scanResolution != null,
        ) {
            // enabled requires both scanResolution and nextLockerColor to be non-null, which is
            // what these non-null assertions rely on.
            val definiteScanResolution = scanResolution!!
            lockers += Locker.Virtual(
                color = nextLockerColor!!,
                scanResolution = definiteScanResolution,
            )
            // Saving the accepted value to the setting makes it the starting text the next time
            // this form is first composed.
            virtualFitScanResolution.value = definiteScanResolution
        }
    }
}
