/*
 * Builds the popup model for an intentions menu from a set of cached intentions and answers the
 * client's execute, preview and submenu-expand requests for that model. createModel converts each
 * supported action into a model item with a fresh numeric id and records that id in the instance
 * maps. Each handler later looks up the action by the id the client sends back. Submenus are built
 * only when the client asks to expand an item. A process-wide flag in the companion object
 * controls whether previews and icons are served.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon

/**
 * One instance serves one popup for one session and editor. Its maps only grow here and are never
 * cleared, so every id handed out stays resolvable while the instance lives.
 */
internal class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
  /**
   * Holds top-level items only, from the CachedIntentions overload. Submenu and child ids never
   * land here, so expanding them or reading their fixOffset finds nothing.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Holds every id this instance issues, whether top-level, child or submenu, mapped to the action
   * to run or preview.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  /**
   * Items are converted and the maps filled before any handler is registered, so no request can
   * arrive for an unmapped id. isPrepared is set last, once every handler is in place.
   */
  fun createModel(defaultPopupLifetime: Lifetime, intentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true)
    val items = intentions.convertItems(session)

    model.items.set(RdPopupMenuModelItems(items, 0, 0))

    model.executeItem.setSuspendPreserveClientId { popupLifetime, id -> executeItem(popupLifetime, id) }

    // While the flag is cleared, preview requests answer null before any lookup or read action
    // happens.
    model.previewItem.setSuspendPreserveClientId { popupLifetime, id ->
      if(!isFlagSet()) return@setSuspendPreserveClientId null
      previewItem(popupLifetime, id)
    }

    // The handler lives as long as defaultPopupLifetime. If the id is not a top-level item, the
    // request is only logged and its submenu is left unset.
    model.expandSubmenu.viewNotNull(defaultPopupLifetime) { popupLifetime, expandRequest: RdExpandSubmenuRequest ->
      val expandedItem = itemsById[expandRequest.expandedItem]
      if (expandedItem == null) {
        LOG.debug(decryptString(1980678601, -1980665796, 132575069830836L.toInt()) + expandRequest.expandedItem)
        return@viewNotNull
      }
      LOG.debug(decryptString(1980678615, -1980686034, 132575069830836L.toInt()) + expandRequest.expandedItem)
      val submenu = RdPopupSubmenuModel(null, true, true)
      // Option actions go through the list overload, which marks each one as kind Other and
      // registers it only in actionsById.
      val submenuItems = expandedItem.optionActions.convertItems(session)
      submenu.items.set(RdPopupMenuModelItems(submenuItems, 0, 0))
      // Submenu items reuse executeItem because their ids are also in actionsById.
      submenu.executeItem.setSuspendPreserveClientId { submenuLifetime, id -> executeItem(submenuLifetime, id) }
      submenu.isPrepared.set(true)
      expandRequest.submenu.set(submenu)
    }

    model.isPrepared.set(true)
    return model
  }

  /**
   * Returns true for an unknown id or when the popup, project or editor is already gone. Returns
   * false when the action cannot run in dumb mode or the editor has no PSI file. Otherwise the
   * result comes from the UI helper. Hints are hidden before any of these checks.
   */
  private suspend fun executeItem(popupLifetime: Lifetime, id: Int): Boolean {
    val action = actionsById[id] ?: return true

    HintManager.getInstance().hideAllHints()

    if (popupLifetime.isNotAlive) return true
    if (session.project.isDisposed) {
      return true
    }
    if (editor.isDisposed) {
      return true
    }

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return false
    }

    // The read action waits for committed documents, so the PSI file seen by the invocation
    // matches the editor text.
    val psiFile = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false

    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(action)) {
      // The non-cancelable section keeps cancellation of the calling coroutine from interrupting
      // the action partway through.
      Cancellation.withNonCancelableSection().use { ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, action, action.text) }
    }
  }

  /**
   * Applies the same guards as executeItem, but every early exit yields null, which means no
   * preview.
   */
  private suspend fun previewItem(popupLifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id] ?: return null

    HintManager.getInstance().hideAllHints()

    if (popupLifetime.isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return null
    }

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Falls back to -1 when the id is not in itemsById, as happens for child and submenu items.
      val fixOffset = itemsById[id]?.fixOffset ?: -1
      val data = IntentionPreviewComputable(session.project, action, psiFile, editor, fixOffset).call()
      val rd = data.toRd()

      // The message is built only when trace is enabled and conversion gave no result. It records
      // the data's class and value.
      if (rd == null && LOG.isTraceEnabled) {
        LOG.trace(decryptString(-1774581906, 1774571142, 80583950972946L.toInt()) + data::class.java.simpleName +
                  decryptString(-1774581907, -1774563041, 80583950972946L.toInt()) + data)
      }
      rd
    }
  }

  /**
   * Drops actions that this session may not run, then converts the rest. Each item gets its icon
   * from getIcon and its kind from category membership.
   */
  private fun CachedIntentions.convertItems(session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return allActions
      .filter { isSupported(it.action, session) }
      .map { it.convertItem(icon = getIcon(it), kind = this.getKind(it), session) }
  }

  /**
   * The first matching category wins. For example, an action listed in both errorFixes and
   * intentions is reported as ErrorFix.
   */
  private fun CachedIntentions.getKind(action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    return when (action) {
      in errorFixes -> RdPopupMenuItemKind.ErrorFix
      in inspectionFixes -> RdPopupMenuItemKind.InspectionFix
      in intentions -> RdPopupMenuItemKind.Intention
      in gutters -> RdPopupMenuItemKind.Gutter
      in notifications -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }
  }

  /**
   * Unwraps delegates so the wrapped action's priority counts. An action that is not a
   * PriorityAction gets a null priority.
   */
  private fun IntentionAction.getPriority(): RdPopupMenuItemPriority? = (IntentionActionDelegate.unwrap(this) as? PriorityAction)?.priority?.let { priority ->
    when(priority) {
      PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
      PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
      PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  /**
   * The counter lives in the companion and is shared by all instances, so ids are unique across
   * popups and start at 1. The item is registered in both maps before it is built.
   */
  private fun IntentionActionWithTextCaching.convertItem(icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = this
    actionsById[itemId] = action
    return action.doConvertItem(itemId, icon, optionActions, kind, session)
  }

  private fun IntentionAction.tryGetActionId(): String? {
    if (this is AnAction) {
      return ActionManager.getInstance().getId(this)
    }
    return null
  }

  /**
   * A controller session sees every action. Any other session loses only RunInspectionIntention.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    if (projectSession.isController) return true
    return action !is RunInspectionIntention
  }

  /**
   * Each action is converted with no children, so list-converted items are always leaves.
   */
  private fun List<IntentionAction>.convertItems(session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return filter { isSupported(it, session) }.map { it.convertItem(emptyList(), session) }
  }

  /**
   * The icon comes from Iconable with flags 0, and stays null for actions that are not Iconable.
   */
  private fun IntentionAction.convertItem(children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    val icon = (this as? Iconable)?.getIcon(0)
    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = this
    return doConvertItem(itemId, icon = icon, children = children, kind = RdPopupMenuItemKind.Other, session = session)
  }

  /**
   * Properties are filled only for a CustomizableIntentionAction. The icon is omitted while the
   * flag is off. Only the first shortcut presentation is shown. Children are converted right away
   * through the list overload, so every top-level item's option actions get ids here. Expanding a
   * submenu later issues a second, different set of ids for the same actions.
   */
  private fun IntentionAction.doConvertItem(itemId: Int, icon: Icon?, children: List<IntentionAction>, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val customizableIntentionActionProperties = (this as? CustomizableIntentionAction)?.let {
      RdCustomizableIntentionActionProperties(
        showIcon = it.isShowIcon,
        selectable = it.isSelectable,
        showSubmenu = it.isShowSubmenu,
        tooltipText = it.tooltipText
      )
    }
    return RdPopupMenuModelItem(
      itemId,
      if (isFlagOff() || icon == null) null else icon.toModel(),
      null,
      text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(this)?.getStringPresentation()?.firstOrNull()?.toRichAttributedText(),
      tryGetActionId(),
      null,
      null,
      false,
      true,
      children.isNotEmpty(),
      false,
      children.convertItems(session),
      kind,
      getPriority(),
      customizableIntentionActionProperties,
    )
  }

  /**
   * flag starts true and is shared by every instance. Changing it affects icons and previews of
   * models already built, because both are checked at use time.
   */
  companion object {
    private var flag = true
    private val LOG = Logger.getInstance(AltEnterMenu::class.java)
    /**
     * incrementAndGet keeps ids distinct even when menus are built on several threads.
     */
    private val idCounter = AtomicInteger()

    // per-position masks applied while unpacking the string table
    private val BLOB_MASK = intArrayOf(100, 66, 79, 116, 95, 81, 5)

    // substitution table used to derive the per-string keys
    private val KEY_TABLE = intArrayOf(
      205, 196, 164, 48, 212, 54, 46, 40, 80, 202, 7, 247, 84, 6, 99, 140,
      47, 231, 146, 132, 65, 131, 223, 176, 125, 21, 3, 167, 151, 241, 166, 36,
      219, 184, 252, 39, 179, 31, 17, 192, 186, 199, 213, 193, 187, 74, 12, 210,
      22, 88, 116, 108, 34, 215, 115, 239, 0, 234, 94, 170, 135, 45, 44, 62,
      92, 180, 79, 91, 181, 206, 107, 128, 82, 55, 20, 226, 117, 51, 60, 134,
      214, 233, 24, 9, 191, 85, 172, 81, 159, 225, 197, 10, 67, 177, 173, 26,
      69, 249, 19, 4, 97, 29, 64, 42, 174, 253, 57, 33, 111, 250, 254, 255,
      163, 86, 114, 52, 5, 244, 70, 37, 153, 137, 123, 238, 56, 1, 232, 182,
      139, 224, 18, 175, 105, 83, 203, 73, 171, 58, 119, 248, 138, 160, 61, 237,
      189, 207, 148, 35, 161, 228, 8, 154, 63, 98, 121, 11, 68, 93, 155, 144,
      2, 104, 157, 227, 185, 28, 235, 23, 122, 190, 30, 162, 102, 216, 71, 183,
      194, 49, 118, 112, 242, 217, 89, 251, 165, 13, 120, 245, 201, 27, 221, 145,
      77, 229, 90, 129, 188, 75, 136, 222, 38, 59, 209, 103, 152, 240, 158, 246,
      130, 220, 32, 141, 100, 126, 87, 53, 208, 156, 230, 15, 211, 25, 95, 133,
      169, 76, 243, 16, 109, 124, 204, 142, 96, 198, 143, 72, 200, 150, 127, 110,
      236, 50, 101, 41, 14, 66, 43, 195, 149, 218, 168, 147, 113, 106, 178, 78
    )

    /**
     * Filled when the companion is initialised. decryptedStrings caches results under the same
     * index, with 19 slots each.
     */
    private val encryptedStrings: Array<String?> = unpackStringTable()
    private val decryptedStrings = arrayOfNulls<String>(19)

    /**
     * The second blob is written starting at the index where the first one stopped.
     */
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(19)
      val count = unpackBlob("", 7, 43, table, 0)
      unpackBlob("", 31, 91, table, count)
      return table
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Each char is XORed with key XOR BLOB_MASK[position % 7], and the mask position restarts
      // with every chunk. With key 43, position 0 uses 43 XOR 100 = 79. The return value is the
      // next free table index.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (key xor BLOB_MASK[j % 7])).toChar()
          j++
        } while (j < chars.size)
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) return count
        length = blob[pos].code
        pos++
      }
    }

    /**
     * The index is the low 16 bits of selector XOR salt XOR the constant, and a cached result is
     * returned at once. Otherwise shift is read from KEY_TABLE using the low byte of the first
     * char. The even and odd keys are the low and second bytes of seed XOR salt minus shift,
     * wrapped into 0..255. For example, 10 - 20 = -10 becomes 246.
     */
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      val index = (selector xor salt xor 0xffffbf6d.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the char just produced, so each key
          // depends on the output so far. For example, key 1 rotates to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The interned result is cached, so later calls with the same index skip the loop.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }

    /**
     * The new value applies to every instance from the next icon conversion or preview request.
     */
    @JvmStatic
    fun setFlag(value: Boolean) {
      flag = value
    }

    @JvmStatic
    fun isFlagSet(): Boolean {
      return flag
    }

    @JvmStatic
    fun isFlagOff(): Boolean {
      // Inverse of isFlagSet. doConvertItem uses it to leave icons out.
      return !isFlagSet()
    }
  }
}
