/*
 * Shows information about EVE items and item types: one window per open item info state, each
 * holding a tabbed box with a traits, a description, an attributes and a required skills page.
 * EveItemInfoWindows reads the window manager's states, and each window renders the public
 * EveItemInfo, which passes the item's type and the item itself to the private EveItemInfo. That
 * builds one tab and one content lambda per ItemInfoPage entry, and ItemInfoPageContent picks the
 * page composable for the selected entry. The attributes page sorts and indexes the type's
 * attributes once per type and filters them by a search query. The skills page builds a tree of
 * requirements whose children are computed from each skill's own requirements.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState

import compose.input.onMousePress
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.TabbedBox
import compose.widgets.TextCell
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.VerticallyScrollableBox
import compose.widgets.VerticallyScrollableBoxScope
import compose.widgets.value

import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.SkillRequirement

import kotlinx.coroutines.runBlocking

import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.fitting.EveItem
import ixlavik.ui.widgets.ScrollShadow
import ixlavik.ui.widgets.SearchField
import ixlavik.utils.StringSearch

/** The size for new item info windows. */
private val EveItemInfoWindowSize = DpSize(640.dp, 480.dp)

/** The width of the value column in item attributes tables. */
private val AttributeValueColumnWidth = 100.dp

/** Shows a window for each of the open item info window states. */
@Composable
fun EveItemInfoWindows() {
  val windowManager = LocalIxlavikWindowManager.current
  for (state in windowManager.itemInfoWindowStates) {
    // Keying on the state object ties each window's remembered window state to its own entry, so
    // closing one window does not pass another window's size or position to its neighbour in the
    // list.
    key(state) {
      val item = state.item
      IxlavikWindow(
          onCloseRequest = { windowManager.closeItemInfoWindow(state) },
          state = rememberWindowState(size = EveItemInfoWindowSize),
          title = item.name
      ) {
        EveItemInfo(
            item,
            modifier = Modifier
                .fillMaxSize()
                .padding(top = IxlavikTheme.spacing.verticalEdgeMargin))
        // Records the platform window in the state; the effect re-runs only when the state or the
        // window object changes, not on every recomposition.
        LaunchedEffect(state, window) {
          state.window = window
        }
      }
    }
  }
}

/**
 * Displays information about the given [item] and its type, including the current values of its
 * attributes.
 */
@Composable
fun EveItemInfo(
    item: EveItem<*>?,
    selectedBackground: Color =
        IxlavikTheme
            .colors
            .tabbedBoxSelectedBackground,
    modifier: Modifier,
) {
  // A null item gives a null type, so every page shows the "No item selected" placeholder.
  EveItemInfo(item?.type, item, selectedBackground, modifier)
}

/**
 * Displays information about an [EveItemType].
 *
 * Use [EveItemInfo] to also include the current attribute values of an item.
 */
@Composable
fun EveItemTypeInfo(
    itemType: EveItemType?,
    selectedBackground: Color =
        IxlavikTheme
            .colors
            .tabbedBoxSelectedBackground,
    modifier: Modifier,
) {
  // With no item, the attributes table has only the name and base value columns.
  EveItemInfo(itemType, null, selectedBackground, modifier)
}

/**
 * The tabbed box with the info pages of [itemType]; the attribute values of [item], if given, are
 * shown too.
 */
@Composable
private fun EveItemInfo(
    itemType: EveItemType?,
    item: EveItem<*>?,
    selectedBackground: Color =
        IxlavikTheme
            .colors
            .tabbedBoxSelectedBackground,
    modifier: Modifier,
) {
  val pages = ItemInfoPage.pages
  // Index into pages, remembered without an item type key, so the chosen tab stays selected when
  // the shown item changes.
  var selectedPage by remember { mutableIntStateOf(0) }
  // Switch away from the traits page when the new item type has no traits
  LaunchedEffect(itemType) {
    // For example, with the traits tab (index 0) open, switching to a type whose traits are null
    // moves to description (index 1); a null type leaves the tab alone, since every page then
    // shows the placeholder.
    if ((pages[selectedPage] == ItemInfoPage.traits) && (itemType != null) && (itemType.traits == null)) {
      selectedPage = pages.indexOf(ItemInfoPage.description)
    }
  }
  TabbedBox(
      selectedPage = selectedPage,
      onPageSelected = { selectedPage = it },
      modifier = modifier,
      buttonsShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
      selectedBackground = selectedBackground,
  ) {
    // Pages are added in enum order, so selectedPage equals the ordinal of the shown ItemInfoPage.
    pages.forEach { pageType ->
      page(ItemInfoPageTab(pageType), ItemInfoPageContent(itemType, pageType, item))
    }
  }
}

@Composable
internal fun ItemTypeTraits(itemType: EveItemType) {
  // The scrollState used below comes from the VerticallyScrollableBox scope, so the box and its
  // content share one scroll position.
  VerticallyScrollableBox(Modifier.fillMaxSize()) {
    Box(
        Modifier.padding(IxlavikTheme.spacing.edgeMargins).verticalScroll(scrollState),
        contentAlignment = Alignment.TopStart,
    ) {
      val traits = itemType.traits
      if (traits != null) {
        // The selection container lets the user select and copy the traits text.
        SelectionContainer { TraitsList(traits) }
      } else {
        Text("No traits available.")
      }
    }
  }
}

@Composable
internal fun ItemTypeDescription(itemType: EveItemType) {
  // The same layout as the traits page, scrolled by the enclosing box's scrollState.
  VerticallyScrollableBox(Modifier.fillMaxSize()) {
    Box(
        Modifier.padding(IxlavikTheme.spacing.edgeMargins).verticalScroll(scrollState),
        contentAlignment = Alignment.TopStart,
    ) {
      val description = itemType.description
      if (description != null) {
        SelectionContainer { DescriptionContent(description) }
      } else {
        Text("No description available")
      }
    }
  }
}

/** The display name of the attribute, falling back to its name. */
internal fun Attribute<*>.displayName(): String {
  // Attributes without a display name are shown and sorted under their name.
  return displayName ?: name
}

/** The searchable table of the attributes of [itemType]. */
@Composable
internal fun ItemAttributes(
    itemType: EveItemType,
    item: EveItem<*>?,
) {
  val eveData = IxlavikContext.eveData
  // Remembered per item type, so sorting and building the search index happen once per type and
  // not on each keystroke.
  val (attributes, attributeSearch) =
      remember(itemType) {
        itemType.attributeValues
            .map { eveData.attributes[it.attributeId] }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName() })
            .let { all ->
              all to
                  StringSearch<Attribute<*>>().also {
                    for (attribute in all) {
                      // Each attribute is indexed under both its display name and its name, so a
                      // query matching either finds it; without a display name, only the name is
                      // added.
                      attribute.displayName?.let { displayName -> it.addItem(attribute, displayName) }
                      it.addItem(attribute, attribute.name)
                    }
                  }
            }
      }

  Column {
    var filterText by remember { mutableStateOf("") }
    val filteredAttributes =
        remember(attributeSearch, filterText) {
          // An empty filter shows the full sorted list; otherwise the query runs synchronously in
          // composition through runBlocking, and a null result counts as no matches.
          if (filterText.isEmpty()) attributes
          else runBlocking { attributeSearch.query(filterText) ?: emptyList() }
        }
    SearchField(
        Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.edgeMargins),
        placeholderText = "Attribute name",
    ) {
      filterText = it
    }

    // With no matches, a centered message takes the table's place; weight(1f) gives it the same
    // remaining height.
    if (filteredAttributes.isEmpty()) {
      Box(
          Modifier.fillMaxWidth()
              .weight(1f)
              .padding(IxlavikTheme.spacing.horizontalEdgeMargin)) {
            Text(
                "No matching attributes",
                modifier =
                    Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.xxlarge),
                textAlign = TextAlign.Center,
            )
          }
    } else {
      AttributeValuesTable(
          filteredAttributes,
          itemType,
          item,
          Modifier.fillMaxWidth().weight(1f),
      )
    }
  }
}

@Composable
private fun AttributeValuesTable(
    attributes: List<Attribute<*>>,
    itemType: EveItemType,
    item: EveItem<*>?,
    modifier: Modifier,
) {
  Column(modifier) {
    val columnWidths =
        remember(item) {
          if (item == null) {
            listOf(Dp.Unspecified, AttributeValueColumnWidth)
          } else {
            listOf(Dp.Unspecified, AttributeValueColumnWidth, AttributeValueColumnWidth)
          }
        }
    // Remembers a lambda that returns CenterStart for every column index, so the header and the
    // grid get the same instance on each recomposition.
    val cellContentAlignment = remember { { _: Int -> Alignment.CenterStart } }
    SimpleGridHeaderRow(
        Modifier.fillMaxWidth()
            .background(IxlavikTheme.colors.smallHeaderBackground)
            .padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = IxlavikTheme.spacing.xxxsmall,
            ),
        columnWidths = columnWidths,
        columnAlignments = cellContentAlignment,
    ) {
      TextCell(columnIndex = 0, "Attribute")
      TextCell(columnIndex = 1, text = "Base value")
      // The third header cell exists only when the width list has three entries.
      if (item != null) {
        TextCell(columnIndex = 2, text = "Current value")
      }
    }
    VerticallyScrollableBox {
      ScrollShadow(scrollState, true)
      SelectionContainer {
        // The rows scroll inside this box, while the header row above stays in place.
        AttributeValueRows(columnWidths, cellContentAlignment, attributes, item, itemType)
      }
    }
  }
}

@Composable
internal fun ItemTypeSkillRequirements(itemType: EveItemType) {
  // With no required skills, a message is shown and the tree state is never created.
  if (itemType.requiredSkills.isEmpty()) {
    Box(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.edgeMargins)) {
      Text("No skills required.")
    }
    return
  }
  // Remembered per item type, so expansion state starts over when the type changes; the lambda
  // relates nodes through SkillReqNode.isRequiredFor.
  val treeState = remember(itemType) {
    TreeListState<SkillReqNode, SkillReqNode> { it.value.isRequiredFor(value) }
  }
  val eveData = IxlavikContext.eveData
  VerticallyScrollableBox(Modifier.fillMaxSize()) {
    // Children are computed from the required skills of each node's skill type, with that node as
    // parent, so the tree follows the requirement chain as deep as it goes.
    TreeList(
        treeState,
        topLevelNodes = remember(itemType) {
            // Top-level nodes have a null parent and are remembered per type, so toTreeListNode
            // runs, and expands inner nodes, only when the type changes.
            itemType.requiredSkills.map { skillReq -> skillReq.toTreeListNode(eveData, treeState) }
        },
        childrenOf = {
          val skillType = eveData.skillType(it.skillRequirement.skillId)
          skillType.requiredSkills.map { skillRequirement ->
            skillRequirement.toTreeListNode(eveData, treeState, parent = it)
          }
        },
        innerContent = { node, level, expanded -> SkillRequirementTreeListItem(treeState, node, level, expanded) },
        leafContent = { node, level -> SkillRequirementTreeListItem(treeState, node, level, false) },
        modifier =
            Modifier.verticalScroll(scrollState)
                .padding(vertical = IxlavikTheme.spacing.verticalEdgeMargin),
    )
  }
}

@Composable
internal fun SkillRequirementTreeListItem(
    state: TreeListState<SkillReqNode, SkillReqNode>,
    treeNode: TreeListNode<SkillReqNode, SkillReqNode>,
    level: Int,
    expanded: Boolean,
) {
  val skillRequirement = treeNode.value.skillRequirement
  val skillType = IxlavikContext.eveData.skillType(skillRequirement.skillId)
  Row(
    Modifier.thenIf(treeNode is TreeListNode.Inner) {
      onMousePress { state.toggleExpanded(treeNode as TreeListNode.Inner) }
    }
      .padding(
        start = IxlavikTheme.spacing.horizontalEdgeMargin + 20.dp * level,
        end = IxlavikTheme.spacing.horizontalEdgeMargin,
      )
      .padding(vertical = IxlavikTheme.spacing.xxsmall)
      .fillMaxWidth()
  ) {
    // A fixed 16dp box keeps the text aligned whether or not an expand icon is shown; leaves get
    // an empty box.
    Box(Modifier.size(16.dp)) {
      if (treeNode is TreeListNode.Inner) {
        Icons.TreeListExpandCollapse(expanded, Modifier.fillMaxSize())
      }
    }
    // The skill name, then the required level.
    Text("${skillType.name} ${skillRequirement.level}")
  }
}

/** Converts to a [TreeListNode]; nodes of skills with their own requirements start expanded. */
private fun SkillRequirement.toTreeListNode(
    eveData: EveData,
    treeState: TreeListState<SkillReqNode, SkillReqNode>,
    parent: SkillReqNode? = null,
): TreeListNode<SkillReqNode, SkillReqNode> {
  val node = SkillReqNode(this, parent)
  // A requirement is a leaf when its skill type has no requirements of its own.
  val isLeaf = eveData
      .skillType(skillId)
      .requiredSkills
      .isEmpty()
  return if (isLeaf) {
    TreeListNode.Leaf(node)
  } else {
    // Inner nodes are expanded as soon as they are created, so the tree opens out as its children
    // are computed.
    TreeListNode.Inner(node).also { treeState.expand(it) }
  }
}

/** The pages of the item info, in tab order. */
enum class ItemInfoPage(val title: String) {
  traits("Traits"),
  description("Description"),
  attributes("Attributes"),
  requirements("Required Skills");

  companion object {
    /**
     * Entries come in declaration order, which is the tab order used by the tabbed box.
     */
    val pages = entries
  }
}

/** The tab of [page]. */
fun ItemInfoPageTab(page: ItemInfoPage): @Composable (selected: Boolean) -> Unit = { Text(page.title) }

/** The content of [page] for [itemType], with the current attribute values of [item], if given. */
fun ItemInfoPageContent(
    itemType: EveItemType?,
    page: ItemInfoPage,
    item: EveItem<*>?,
): @Composable BoxScope.() -> Unit = {
  if (itemType == null) {
    // A null type shows the same placeholder on every page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No item selected") }
  } else {
    when (page) {
      ItemInfoPage.traits -> ItemTypeTraits(itemType)
      ItemInfoPage.description -> ItemTypeDescription(itemType)
      ItemInfoPage.attributes -> ItemAttributes(itemType, item)
      ItemInfoPage.requirements -> ItemTypeSkillRequirements(itemType)
    }
  }
}

/** The traits text, one line each; the headings ("… bonuses (per skill level):") in bold. */
@Composable
fun TraitsList(traits: String) {
  Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
    for (line in traits.lines()) {
      // A line counts as a heading only when it ends with a colon.
      Text(line, fontWeight = if (line.endsWith(":")) FontWeight.Bold else null)
    }
  }
}

/** The description, its markup shown as styled text. */
@Composable
fun DescriptionContent(description: String) {
  val linkColor = MaterialTheme.colors.primary
  // The markup is parsed again only when the description or the link color changes.
  Text(remember(description, linkColor) { descriptionText(description, linkColor) })
}

/**
 * Group 1 is "/" for closing tags or empty, and group 2 is the tag name; attributes are skipped up
 * to ">". For example, "<a href=x>" gives ("", "a") and "</b>" gives ("/", "b").
 */
private val MarkupTag = Regex("<(/?)(\\w+)[^>]*>")

/**
 * The game's text markup as an [AnnotatedString]: `<br>` breaks the line, `<b>`, `<i>` and `<u>` style
 * their text and links (`<a href=…>`) show in [linkColor]; other tags (`<font …>`) are dropped.
 */
internal fun descriptionText(description: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
  // Mirrors the style stack, holding the lowercased name of each pushed style, so that a closing
  // tag pops only its own style.
  val openTags = ArrayList<String>()
  var index = 0
  for (tag in MarkupTag.findAll(description)) {
    // Appends the text between the previous tag and this one verbatim; the tag itself is never
    // appended.
    append(description.substring(index, tag.range.first))
    index = tag.range.last + 1
    val (closing, name) = tag.destructured
    // A br tag appends a newline and yields null, so the continue skips the style handling; other
    // unknown tags are simply dropped.
    val style = when (name.lowercase()) {
      "b" -> SpanStyle(fontWeight = FontWeight.Bold)
      "i" -> SpanStyle(fontStyle = FontStyle.Italic)
      "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
      "a" -> SpanStyle(color = linkColor)
      "br" -> { append("\n"); null }
      else -> null
    } ?: continue
    if (closing.isEmpty()) {
      pushStyle(style)
      openTags.add(name.lowercase())
    } else if (openTags.lastOrNull() == name.lowercase()) {
      pop()
      openTags.removeAt(openTags.lastIndex)
    }
  }
  // Appends the text after the last tag; with no tags at all, this is the whole description.
  append(description.substring(index))
}

/** The rows of [attributes] in a grid scrolled by the box it is in. */
@Composable
internal fun VerticallyScrollableBoxScope.AttributeValueRows(
    columnWidths: List<Dp>,
    cellContentAlignment: (Int) -> Alignment,
    attributes: List<Attribute<*>>,
    item: EveItem<*>?,
    itemType: EveItemType,
) {
  SimpleGrid(
      columnWidths,
      modifier = Modifier.verticalScroll(scrollState),
      rowsModifier = Modifier.padding(
          horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
          vertical = IxlavikTheme.spacing.xxxsmall,
      ),
      columnAlignments = cellContentAlignment,
  ) {
    // The grid's cells come from AttributeValuesGrid, which gets the filtered attributes, the
    // optional item and the type.
    AttributeValuesGrid(attributes, item, itemType)
  }
}

/** A node of the required skills tree: [skillRequirement], required by the one of [parent] (null at the top). */
data class SkillReqNode(val skillRequirement: SkillRequirement, val parent: SkillReqNode?) {

  /** Whether this is a requirement of [other]; equal nodes have the same requirements all the way up. */
  fun isRequiredFor(other: SkillReqNode): Boolean = parent == other
}
