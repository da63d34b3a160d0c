/*
 * Defines the application's look as one object, IxlavikTheme, whose nested Spacing, Sizes,
 * ThemeColors and TextStyles objects are reached through its spacing, sizes, colors and textStyles
 * properties, and adds extension functions on it that wrap Material components with those choices.
 * Every color is read from MaterialTheme.colors when asked for, so it follows the palette
 * installed by the IxlavikTheme composable. That composable must wrap the UI, or the Material
 * defaults apply instead. Callers write IxlavikTheme.spacing.medium or IxlavikTheme.Checkbox(...),
 * so the helpers read as members of the theme.
 */
package ixlavik.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Colors
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons as MaterialIcons

/**
 * The application's look: colors, sizes, spacing, text and icon styles.
 */
object IxlavikTheme {

    /**
     * A fixed dp scale from xxxsmall (2) to xxxlarge (48); callers pick spacings by name, so
     * changing a value here moves every layout that uses it.
     */
    object Spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 12.dp
        val large = 16.dp
        val xlarge = 24.dp
        val xxlarge = 32.dp
        val xxxlarge = 48.dp
        val horizontalEdgeMargin = 12.dp
        val verticalEdgeMargin = 8.dp
        val actionsButtonIconPadding = 4.dp
        /**
         * Both edge margins in one value, 12 dp left and right and 8 dp top and bottom, for use as
         * a padding argument.
         */
        val edgeMargins = PaddingValues(horizontal = horizontalEdgeMargin, vertical = verticalEdgeMargin)
    }

    /**
     * Fixed dp sizes of panels, rows, icons and windows, the same in dark and light themes.
     */
    object Sizes {
        val savedFitsPanelWidth = 260.dp
        val fitStatsPanelWidth = 360.dp
        val settingsPaneListWidth = 200.dp
        val aboutDialogWidth = 400.dp
        val marketTreeWidth = 300.dp
        val marketTreeItemHeight = 32.dp
        val marketTreeItemIconSize = 28.dp
        val menuItemKeyShortcutWidthMedium = 100.dp
        val statusBarHeight = 36.dp
        val eveTypeIconMedium = 28.dp
        val defaultSkillSetIcon = 16.dp
        val fitEditorSlotRowHeight = 28.dp
        /**
         * Window sizes are width by height, so a fit window opens 1000 dp wide and 700 dp tall.
         */
        val fitWindowDefaultSize = DpSize(1000.dp, 700.dp)
        val settingsWindowDefaultSize = DpSize(700.dp, 500.dp)
        val marketTreeWindowDefaultSize = DpSize(900.dp, 700.dp)
    }

    /**
     * Colors derived from the current Material palette; the getters are marked read-only
     * composable because they only read MaterialTheme.colors and create no composition state.
     */
    object ThemeColors {

        @Composable
        @ReadOnlyComposable
        fun base(): Colors = MaterialTheme.colors

        val currentItemIndicator: Color
            @Composable @ReadOnlyComposable get() = MaterialTheme.colors.secondary

        val selectedItemBackground: Color
            /**
             * The primary color at 20% alpha, so the row under it stays visible.
             */
            @Composable @ReadOnlyComposable get() = MaterialTheme.colors.primary.copy(alpha = 0.2f)

        val smallHeaderBackground: Color
            @Composable @ReadOnlyComposable get() = MaterialTheme.colors.onSurface.copy(alpha = 0.08f)

        val tabbedBoxSelectedBackground: Color
            /**
             * A lighter primary tint (15% alpha) than selectedItemBackground.
             */
            @Composable @ReadOnlyComposable get() = MaterialTheme.colors.primary.copy(alpha = 0.15f)

        /** Even and odd rows are shaded differently. */
        @Composable
        @ReadOnlyComposable
        fun alternatingRowBackground(index: Int): Color =
            if (index % 2 == 0) Color.Transparent else MaterialTheme.colors.onSurface.copy(alpha = 0.04f)

        /**
         * Not read-only composable, because it calls outlinedTextFieldColors, which is itself a
         * composable.
         */
        @Composable
        fun textFieldColors(backgroundColor: Color = MaterialTheme.colors.surface): TextFieldColors =
            TextFieldDefaults.outlinedTextFieldColors(backgroundColor = backgroundColor)

        /**
         * The only color here not taken from the palette: isLight picks one fixed grey for light
         * themes and another for dark ones.
         */
        @Composable
        @ReadOnlyComposable
        fun threePanelScaffold() = ThreePanelScaffoldColors(
            sideBackground = if (MaterialTheme.colors.isLight) Color(0xFFF0F0F0) else Color(0xFF252525)
        )
    }

    /**
     * Holds a single color, the background of the scaffold's side panels.
     */
    class ThreePanelScaffoldColors(val sideBackground: Color)

    /**
     * These styles carry no color except the caption of the fit editor, so text takes its color
     * from the surrounding content color; that caption stays grey in both themes.
     */
    object TextStyles {
        val largeHeading = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val caption = TextStyle(fontSize = 12.sp)
        val sideEffectWidget = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold)
        /**
         * A SpanStyle rather than a TextStyle, so it styles a part of an annotated string, not a
         * whole Text.
         */
        val fitEditorSectionTitleExtraInfo = SpanStyle(fontSize = 12.sp, color = Color.Gray)

        /** Explanatory text: smaller and dimmer than the text it explains. */
        @Composable
        fun detailedText(): TextStyle = MaterialTheme.typography.body2.copy(
            fontSize = 12.sp,
            color = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.medium)
        )
    }

    /**
     * Each property points at a nested object, which lets callers write IxlavikTheme.spacing
     * instead of IxlavikTheme.Spacing.
     */
    val spacing = Spacing
    val sizes = Sizes
    val colors = ThemeColors
    val textStyles = TextStyles
    /**
     * Icons picked through these properties come in their outlined variants; the auto-mirrored set
     * flips in right-to-left layouts.
     */
    val iconStyle = MaterialIcons.Outlined
    val autoMirroredIconStyle = MaterialIcons.AutoMirrored.Outlined
    /**
     * Rounds the corners of item images by 4 dp.
     */
    val eveTypeRenderingClip: Shape = RoundedCornerShape(4.dp)
}

/**
 * Applies the application's theme, dark or light, to [content].
 */
@Composable
fun IxlavikTheme(isDark: Boolean, content: @Composable () -> Unit) {
    // Only the colors are set, so typography and shapes stay Material's defaults.
    MaterialTheme(
        colors = if (isDark) darkColors() else lightColors(),
        content = content
    )
}

/**
 * Checked boxes are drawn in the primary color rather than Material's default; a null
 * onCheckedChange leaves the box not clickable.
 */
@Composable
fun IxlavikTheme.Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = androidx.compose.material.Checkbox(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
    colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.primary)
)

/**
 * Like the checkbox, a selected button is drawn in the primary color rather than Material's
 * default.
 */
@Composable
fun IxlavikTheme.RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = androidx.compose.material.RadioButton(
    selected = selected,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.colors.primary)
)

/**
 * Passes no colors, so this filled field keeps Material's default colors, unlike the outlined
 * variants below.
 */
@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
) = androidx.compose.material.TextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    label = label,
    isError = isError,
    visualTransformation = visualTransformation,
    singleLine = singleLine,
)

/**
 * colors here is the theme's color object, since this overload has no parameter of that name.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    singleLine: Boolean = false,
) = androidx.compose.material.OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    label = label,
    visualTransformation = visualTransformation,
    trailingIcon = trailingIcon,
    isError = isError,
    singleLine = singleLine,
    colors = colors.textFieldColors(),
)

/**
 * The colors parameter shadows the theme's color object, which is why its default reaches it
 * through this.colors; the interaction source is remembered at the call site so it survives
 * recomposition.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    colors: TextFieldColors = this.colors.textFieldColors(),
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) = androidx.compose.material.OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    placeholder = placeholder,
    leadingIcon = leadingIcon,
    trailingIcon = trailingIcon,
    singleLine = singleLine,
    interactionSource = interactionSource,
    colors = colors,
)

/** A raised button in the primary color. */
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = Button(onClick = onClick, modifier = modifier, enabled = enabled) {
    // Takes the button's content color and text style from the Button it is in.
    Text(text)
}

/** A flat text button taking the full height of the bar it is in. */
@Composable
fun IxlavikTheme.IntegratedButtonWithText(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = TextButton(
    onClick = onClick,
    modifier = modifier.fillMaxHeight(),
    shape = RoundedCornerShape(0.dp),
    // No vertical padding: the bar is lower than a button, and the label must read whole
    contentPadding = PaddingValues(horizontal = spacing.small),
    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.onSurface),
) {
    // Drawn in onSurface, the content color given to the button above.
    Text(text)
}
