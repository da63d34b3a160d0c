/*
 * Gathers the app's icons into one object of composable functions, so callers ask for an icon by
 * its role and not by its image source. Icons come from three sources: Material vectors read from
 * IxlavikTheme.iconStyle or autoMirroredIconStyle, XML vector resources loaded through
 * xmlResourceImageVector, and PNG bitmaps under icons/ loaded through bitmapResourcePainter for
 * EVE item types and market groups. The private Icon overloads wrap the Material Icon so that most
 * icons are decorative, with no content description. The module-state functions send several
 * boolean or enum inputs to the same four tinted state icons.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.MoveUp
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.fitting.Module

object Icons {

    // These overloads take precedence over the imported material Icon, which requires a description
    @Composable
    private fun Icon(imageVector: ImageVector, contentDescription: String? = null, modifier: Modifier = Modifier) =
        androidx.compose.material.Icon(imageVector = imageVector, contentDescription = contentDescription, modifier = modifier)

    /**
     * This overload is chosen when a Modifier is passed as the second positional argument, as
     * Cancel does, because the first overload expects a String? in that position.
     */
    @Composable
    private fun Icon(imageVector: ImageVector, modifier: Modifier) =
        androidx.compose.material.Icon(imageVector = imageVector, contentDescription = null, modifier = modifier)

    /**
     * Unlike the shared Icon overloads, this passes a non-null description and an explicit tint.
     * The four state icons therefore carry accessibility text and their own color, not the content
     * color from the surrounding theme.
     */
    @Composable
    private fun ItemStateIconImpl(resourcePath: String, description: String, color: Color, modifier: Modifier) =
        androidx.compose.material.Icon(resourcePath.xmlResourceImageVector(), description, modifier, tint = color)

    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) {
        // An item type with a null iconId draws nothing and takes no space. Otherwise its id is
        // used directly as the PNG file name, so iconId 42 loads icons/items/42.png.
        itemType.iconId?.let { iconId ->
            Image(
                painter = "icons/items/$iconId.png".bitmapResourcePainter(),
                contentDescription = itemType.name,
                modifier = if (itemType.isIconRendering) modifier.clip(IxlavikTheme.eveTypeRenderingClip) else modifier
            )
        }
    }

    @Composable
    fun MarketGroup(marketGroup: MarketGroup, modifier: Modifier = Modifier) {
        // Same null rule as EveItemType: a market group with no iconId renders nothing. The PNG
        // path is built under icons/market/ instead.
        marketGroup.iconId?.let { iconId ->
            Image(
                painter = "icons/market/$iconId.png".bitmapResourcePainter(),
                contentDescription = marketGroup.name,
                modifier = modifier
            )
        }
    }

    @Composable
    fun Copy() = Icon(IxlavikTheme.iconStyle.ContentCopy)

    @Composable
    fun CopyWithOptions() = Icon("icons/copy_with_options.xml".xmlResourceImageVector())

    @Composable
    fun Paste() = Icon(IxlavikTheme.iconStyle.ContentPaste)

    @Composable
    fun Cut() = Icon(IxlavikTheme.iconStyle.ContentCut)

    @Composable
    fun Duplicate() = Icon("icons/duplicate.xml".xmlResourceImageVector())

    @Composable
    fun Delete() = Icon("icons/delete.xml".xmlResourceImageVector())

    @Composable
    fun Edit() = Icon(IxlavikTheme.iconStyle.Edit)

    @Composable
    fun OpenInNew() = Icon(IxlavikTheme.autoMirroredIconStyle.OpenInNew)

    @Composable
    fun ImportFits() = Icon(IxlavikTheme.iconStyle.FileOpen)

    @Composable
    fun PlusOne() = Icon("icons/plus_one.xml".xmlResourceImageVector())

    @Composable
    fun MinusOne() = Icon("icons/minus_one.xml".xmlResourceImageVector())

    @Composable
    fun AddToCargo() = Icon("icons/add_to_cargo.xml".xmlResourceImageVector())

    @Composable
    fun PackForBattle() = Icon("icons/pack_for_battle.xml".xmlResourceImageVector())

    @Composable
    fun EditMutation() = Icon("icons/edit_mutation.xml".xmlResourceImageVector())

    @Composable
    fun RevertMutation() = Icon("icons/revert_mutation.xml".xmlResourceImageVector())

    @Composable
    fun EnableAll() = Icon(IxlavikTheme.iconStyle.DoneAll)

    @Composable
    fun DisableAll() = Icon(IxlavikTheme.iconStyle.RemoveDone)

    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) = when (state) {
        Module.State.OFFLINE -> OfflineItem(modifier)
        Module.State.ONLINE -> OnlineItem(modifier)
        Module.State.ACTIVE -> ActiveItem(modifier)
        Module.State.OVERLOADED -> OverloadedItem(modifier)
        else -> Unit
    }

    /**
     * A drone group is shown only as active or online. When inactive it falls back to the online
     * icon, so the offline icon never appears here.
     */
    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) = when (isActive) {
        true -> ActiveItem(modifier)
        else -> OnlineItem(modifier)
    }

    /**
     * Enabled maps to the active icon and disabled to the offline icon. Compared with
     * DroneGroupState, only the false case differs.
     */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) = when (enabled) {
        true -> ActiveItem(modifier)
        else -> OfflineItem(modifier)
    }

    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) {
        // The description text stays the same wherever this icon is reused, including through
        // DroneGroupState and ItemEnabledState.
        ItemStateIconImpl(
            resourcePath = "icons/item_offline.xml",
            description = "Module is offline",
            color = Color(0xFFD1422C),
            modifier = modifier,
        )
    }

    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            resourcePath = "icons/item_online.xml",
            description = "Module is online",
            color = Color(0xFFB4AA50),
            modifier = modifier,
        )
    }

    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            resourcePath = "icons/item_active.xml",
            description = "Module is active",
            color = Color(0xFF00AA00),
            modifier = modifier,
        )
    }

    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            resourcePath = "icons/item_overloaded.xml",
            description = "Module is overloaded",
            color = Color(0xFFDB734C),
            modifier = modifier,
        )
    }

    /**
     * Info and EveItemInfo draw the same Info vector with the same parameters.
     */
    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)

    @Composable
    fun EveItemInfo(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)

    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Search, contentDescription, modifier)

    /**
     * This is a plain property, not a composable. It is read once when Icons is first initialized
     * and handed out as a raw ImageVector for callers that draw it themselves.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu

    @Composable
    fun Settings(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Settings, contentDescription, modifier)

    @Composable
    fun Market(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Storefront, contentDescription, modifier)

    @Composable
    fun Graphs(contentDescription: String? = null, modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.QueryStats, contentDescription, modifier)

    /**
     * Only the height is bound to the theme size. The description is always null, so this star is
     * decorative.
     */
    @Composable
    fun DefaultSkillSet(modifier: Modifier = Modifier) =
        Icon(
            imageVector = IxlavikTheme.iconStyle.Star,
            contentDescription = null,
            modifier = modifier.height(IxlavikTheme.sizes.defaultSkillSetIcon)
        )

    @Composable
    fun MoveUp() = Icon(IxlavikTheme.iconStyle.MoveUp)

    @Composable
    fun MoveDown() = Icon(IxlavikTheme.iconStyle.MoveDown)

    @Composable
    fun Add() = Icon(IxlavikTheme.iconStyle.Add)

    @Composable
    fun Remove() = Icon(IxlavikTheme.iconStyle.Remove)

    @Composable
    fun ApplyCrossFitFriendlyEffects() = Icon(IxlavikTheme.iconStyle.SyncAlt)

    @Composable
    fun Cancel(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Cancel, modifier)

    /**
     * The linked icon is shown when grouped and the broken-link icon when not. No description is
     * given in either case.
     */
    @Composable
    fun Grouped(grouped: Boolean, modifier: Modifier) =
        Icon(
            imageVector = when (grouped) {
                true -> IxlavikTheme.iconStyle.Link
                else -> IxlavikTheme.iconStyle.LinkOff
            },
            modifier = modifier
        )

    /**
     * The collapsed arrow comes from the auto-mirrored set, so in right-to-left layouts it flips
     * to point toward the reading direction. The expanded down arrow needs no mirroring.
     */
    @Composable
    fun TreeListExpandCollapse(expanded: Boolean, modifier: Modifier) =
        Icon(
            imageVector = when (expanded) {
                true -> IxlavikTheme.iconStyle.KeyboardArrowDown
                false -> IxlavikTheme.autoMirroredIconStyle.KeyboardArrowRight
            },
            contentDescription = when {
                expanded -> "Expanded"
                else -> "Collapsed"
            },
            modifier = modifier
        )


    @Composable
    fun Tournaments(modifier: Modifier = Modifier) =
        Icon(
            imageVector = IxlavikTheme.iconStyle.SportsEsports,
            modifier = modifier
        )

    /**
     * The Input vector comes from the auto-mirrored set, so its direction follows the layout
     * direction just like OpenInNew.
     */
    @Composable
    fun LoadCharges() = Icon(IxlavikTheme.autoMirroredIconStyle.Input)
}
