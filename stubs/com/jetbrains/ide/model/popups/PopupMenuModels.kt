// Stand-in for the generated popup menu models (com.jetbrains.ide.model.popups): a menu the backend builds and the
// client shows, asking the backend to run, preview or expand its items.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.reactive.Property

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

class RdCustomizableIntentionActionProperties(val showIcon: Boolean, val selectable: Boolean, val showSubmenu: Boolean, val tooltipText: String?)

class RdPopupMenuModelItem(
  val id: Int, val icon: IconModel?, val selectedIcon: IconModel?, val text: RdRichText, val shortcut: RdRichText?,
  val actionId: String?, val description: String?, val tooltip: String?, val isSeparator: Boolean, val isEnabled: Boolean,
  val hasSubmenu: Boolean, val isChecked: Boolean, val children: List<RdPopupMenuModelItem>, val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?, val customizableProperties: RdCustomizableIntentionActionProperties?,
)

class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val version: Int)

open class RdPopupWindowContext

class RdDefaultPopupWindowContext : RdPopupWindowContext()

open class RdIntentionPreviewInfo

class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()

class RdIntentionPreviewDiff(val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()

open class RdPopupSubmenuModel(val title: String?, val speedSearch: Boolean, val closeOnExecute: Boolean) {
  val items = Property(RdPopupMenuModelItems(emptyList(), 0, 0))
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdPopupMenuModel(initialItems: List<RdPopupMenuModelItem>, val context: RdPopupWindowContext, title: String?,
                       speedSearch: Boolean, closeOnExecute: Boolean) : RdPopupSubmenuModel(title, speedSearch, closeOnExecute) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdExpandSubmenuRequest?>(null)

  init { items.set(RdPopupMenuModelItems(initialItems, 0, 0)) }
}

/** The client opens the submenu of [expandedItem]; the backend answers in [submenu]. */
class RdExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

/** The client's Alt+Enter in one of its editors: the backend answers with the intentions menu, if any. */
class RdIntentionsModel : RdExtensible() {
  val showIntentions = RdCall<TextControlId, RdPopupMenuModel?>()
}

val Solution.intentionsModel: RdIntentionsModel get() = getOrCreateExtension(RdIntentionsModel::class) { RdIntentionsModel() }
