/*
 * Turns the cached results of a suspending action-update session into model lists for the client,
 * and holds a small table of encoded strings that is decoded on demand. dumpUpdateSessionCaches
 * walks every cache entry once, sorting presentations and child lists by a resolved action id. It
 * then fetches the presentations still missing for groups whose children were cached, and can
 * check the result against a target group. The caches need the string table, so the tables at the
 * top must be initialized before any lookup.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Key shift for the string decoder, selected by the first character of an encoded entry.
private val STRING_KEY_TABLE = intArrayOf(
  185, 201, 104, 7, 40, 181, 27, 182, 0, 154,
  121, 48, 93, 21, 237, 41, 13, 244, 149, 200,
  240, 110, 238, 49, 25, 170, 222, 161, 138, 10,
  140, 22, 18, 193, 206, 43, 34, 213, 208, 139,
  8, 38, 164, 83, 116, 33, 199, 28, 190, 255,
  137, 37, 159, 175, 254, 101, 253, 74, 232, 97,
  134, 150, 111, 17, 107, 142, 233, 168, 130, 26,
  252, 12, 216, 55, 32, 205, 103, 171, 176, 236,
  98, 20, 191, 228, 30, 99, 198, 156, 75, 4,
  79, 59, 250, 158, 15, 44, 80, 209, 224, 210,
  157, 235, 215, 113, 226, 42, 105, 54, 124, 248,
  11, 106, 92, 9, 123, 195, 31, 160, 180, 169,
  145, 230, 251, 249, 24, 2, 23, 128, 153, 73,
  184, 178, 194, 39, 243, 71, 88, 203, 227, 131,
  179, 47, 192, 109, 204, 96, 70, 94, 186, 115,
  172, 60, 81, 211, 56, 144, 85, 207, 174, 242,
  245, 16, 19, 53, 3, 217, 132, 229, 187, 61,
  135, 6, 63, 50, 72, 87, 77, 65, 66, 84,
  57, 35, 247, 165, 214, 58, 173, 197, 143, 95,
  136, 234, 76, 231, 177, 225, 117, 119, 152, 189,
  122, 221, 223, 64, 202, 133, 120, 218, 151, 163,
  82, 183, 246, 67, 125, 118, 126, 188, 102, 14,
  146, 220, 155, 36, 112, 239, 127, 147, 162, 129,
  62, 45, 90, 86, 91, 100, 51, 141, 29, 148,
  46, 69, 108, 212, 78, 68, 196, 241, 219, 5,
  166, 114, 1, 52, 89, 167,
)

/**
 * Top-level properties initialize in source order, so this table and the cache below exist before
 * any later initializer, such as the Key at the end of the file, calls decryptString.
 */
private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
/**
 * Holds one decoded string per slot, filled lazily by decryptString; it has the same 16 slots as
 * the encoded table, so indexes must stay below 16.
 */
private val decryptedStrings = arrayOfNulls<String>(16)

private val LOG: Logger = Logger.getInstance(BackendAsyncActionHost::class.java)

private fun unpackEncryptedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(16)
  var count = 0
  // Each call returns the next free slot, so the second blob continues filling where the first one
  // stopped.
  count = unpackBlob("", 'W'.code, 70, strings, count)
  unpackBlob("", '\u001a'.code, 61, strings, count)
  return strings
}

// Splits a length-prefixed blob into chunks, XORs each chunk with a positional key and stores them from offset on.
private fun unpackBlob(blob: String, firstLength: Int, blobKey: Int, target: Array<String?>, offset: Int): Int {
  // The key for each character is blobKey XORed with one of these seven values, chosen by the
  // character's position within its chunk modulo 7.
  val positionKeys = intArrayOf(5, 25, 103, 113, 111, 4, 9)
  var count = offset
  var start = 0
  var length = firstLength
  while (true) {
    val chars = blob.substring(start, start + length).toCharArray()
    for (position in chars.indices) {
      chars[position] = (chars[position].code xor (blobKey xor positionKeys[position % 7])).toChar()
    }
    target[count++] = String(chars).intern()
    start += length
    // After a chunk, the next character gives the next chunk's length and is skipped; the loop
    // ends when the consumed length reaches the blob's end.
    if (start >= blob.length) return count
    length = blob[start].code
    start++
  }
}

// Decodes one entry of the string table on first use and caches it.
private fun decryptString(index: Int, seed: Int): String {
  // Each slot is decoded at most once; later calls return the cached, interned string.
  decryptedStrings[index]?.let { return it }
  val chars = encryptedStrings[index]!!.toCharArray()
  // The first encoded character picks a shift from the key table, and both starting keys are
  // reduced by it modulo 256.
  val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
  // The low byte of the seed starts the even-position key, and the next byte starts the odd one.
  // For a seed of 0x31E2, these bytes are 226 and 49. With a shift of 240, the even key becomes
  // 226 - 240 + 256 = 242.
  var evenKey = (seed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  var oddKey = ((seed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  for (position in chars.indices) {
    if (position % 2 == 0) {
      chars[position] = (chars[position].code xor evenKey).toChar()
      // After each character, its key is rotated right by 3 bits within a byte and XORed with the
      // just-decoded character, so every key depends on all earlier plain characters at the same
      // parity. For example, a key of 9 rotates to 33.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
    }
    else {
      chars[position] = (chars[position].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
    }
  }
  val decrypted = String(chars).intern()
  decryptedStrings[index] = decrypted
  return decrypted
}

suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {

  // Supplies generated ids for actions that have neither a provider id nor a merge id.
  val idsService = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)

  // Ids of actions whose presentation was already cached; groups not listed here get their
  // presentation fetched after the walk.
  val childrenMapKeys = HashSet<String>()
  // Maps a group id to the group action whose children were cached; if an id repeats, the last
  // action wins.
  val childrenMapValues = HashMap<String, AnAction>()

  val initializedWithUpdatePresentations = ArrayList<ActionIdAndPresentationModel>()
  val childrenModels = ArrayList<GroupIdAndChildrenModel>()
  val inlineActionsChildrenModels = ArrayList<GroupIdAndChildrenModel>()

  updateSession.visitCaches { action, key, cache ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) return@visitCaches

    // Frontend-only actions are left out entirely, and the same check drops them from child lists
    // below.
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return@visitCaches

    // Id resolution order: provider id first, then merge id, then a generated id.
    val id = BackendActionIdProvider.getId(action, session)
             ?: (action as? ActionWithMergeId)?.getMergeId()
             ?: idsService.getOrCreateId(action)

    when(key){
      // Cache entries under this key hold a Presentation; inline actions stored in its client
      // property become a separate child list, and converter results that are null are dropped.
      decryptString(10, 0x31E2) -> {
        cache as Presentation
        initializedWithUpdatePresentations.add(ActionIdAndPresentationModel(id, cache.toModel(action)))
        childrenMapKeys.add(id)
        val inlineActions = cache.getClientProperty(ActionUtil.INLINE_ACTIONS) ?: return@visitCaches
        inlineActionsChildrenModels.add(GroupIdAndChildrenModel(id, inlineActions.mapNotNull { converter.createModel(it, options) }))
      }
      // Cache entries under this key hold the group's child list.
      decryptString(11, 0x6BB9) -> {
        @Suppress("UNCHECKED_CAST") cache as List<AnAction>
        childrenModels.add(GroupIdAndChildrenModel(id, cache.mapNotNull { child ->
          if ((child as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) null
          else converter.createModel(child, options)
        }))
        // Recording the group here is what makes the non-null assertion in the fetch below hold,
        // because every children model's id is stored at this step.
        childrenMapValues[id] = action
      }
    }
  }

  coroutineScope {
    // Presentations are fetched concurrently, only for groups with cached children but no cached
    // presentation. If one fetch fails, coroutineScope cancels the rest and rethrows.
    val result = childrenModels.filter { it.id !in childrenMapKeys }.map { model ->
      async {
        val action = childrenMapValues[model.id]!!
        val presentation = updateSession.presentationSuspend(action)
        ActionIdAndPresentationModel(model.id, presentation.toModel(action))
      }
    }.awaitAll()
    // Fetched presentations are appended after the ones found during the walk.
    result.toCollection(initializedWithUpdatePresentations)
  }

  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, initializedWithUpdatePresentations, childrenModels, childrenMapValues)
  }

  // The order is presentations, group children, then inline-action children.
  return Triple(initializedWithUpdatePresentations, childrenModels, inlineActionsChildrenModels)
}

private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  session: ClientAppSession,
  initializedWithUpdatePresentations: List<ActionIdAndPresentationModel>,
  childrenModels: List<GroupIdAndChildrenModel>,
  childrenMapValues: HashMap<String, AnAction>,
) {
  // If nothing at all was collected, the target is reported by class name and id, preferring the
  // composite wrapper's own id.
  if (initializedWithUpdatePresentations.isEmpty() && childrenModels.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decryptString(2, 0x77AF) + targetGroup.javaClass.name + decryptString(3, 0x0D07) + id)
  }
  else {
    // A composite wrapper is checked through its wrapped actions, and any other group is checked
    // as itself; entries that are not groups are ignored.
    val actionsToCheck = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)

    val missedGroupIds = actionsToCheck.asSequence()
      .filterIsInstance<ActionGroup>()
      .mapNotNull {  internalAction ->
        val id = BackendActionIdProvider.getId(internalAction, session)
        // Keeps only ids with no recorded group, meaning their children were never cached during
        // the walk.
        id.takeIf { childrenMapValues[it] == null }
      }
      .joinToString(decryptString(5, 0x44D3))
    if (missedGroupIds.isNotEmpty()) {
      LOG.error(decryptString(6, 0x841B) + missedGroupIds)
    }
  }
}

/**
 * Decoded during file initialization, which works because the string tables above are declared
 * earlier.
 */
private val CompositeIdWrapperGroupKey: Key<List<AnAction>> = Key.create(decryptString(14, 0xD0A6))
