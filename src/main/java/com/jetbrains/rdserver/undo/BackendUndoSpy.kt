/*
 * Mirrors one project's backend undo events to every connected remote client as patch items, so
 * the client can rebuild the same command structure. commandStarted opens an accumulating patch
 * session per remote client and pushes a start descriptor. undoableActionAdded then pushes one
 * item per action, and commandFinished pushes an update and a finish descriptor before closing the
 * session. Events for other projects are ignored, and the add and finish steps only reach sessions
 * whose patch engine still has a current session. Session names are built from strings that the
 * companion unpacks, decodes once and caches.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.engine
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class BackendUndoSpy(private val project: Project) : UndoSpy {
  /**
   * Opens a session on every remote client, even ones with no current session, because this is the
   * step that creates the session later events depend on.
   */
  override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
    if (this.project != project) return

    // Skip while an undo or redo runs in backend-first mode
    if (isUndoRedoBackendFirstInProgress()) return

    // A missing command name becomes an empty suffix rather than the text "null".
    val commandName = CommandProcessor.getInstance().currentCommandName ?: ""
    // The start descriptor carries a transparent group id only while an undo-transparent action
    // runs; otherwise the group stays null until commandFinished fills it in.
    withStartSession(decryptString(841551325, -841577561, 25049090843648L.toInt()) + commandName) { session ->
      val firstPatchItem = RdPatchCmdDescriptorStart(decryptString(-653716252, -653721163, 51242601119025L.toInt()) + commandName,
                                                     if (CommandProcessor.getInstance().isUndoTransparentActionInProgress)
                                                       RdTrnspGroupId() else null,
                                                     project.getOrCreateRdProjectId())
      pushChange(session, RdCmdItem(firstPatchItem))
    }
  }

  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project) return

    // Skip while an undo or redo runs in backend-first mode
    if (isUndoRedoBackendFirstInProgress()) return

    // Reaches only clients whose engine already has a current session, so actions added outside a
    // started command are not sent to them.
    withSession { session ->
      val affectedFileIds = action.affectedDocuments?.mapNotNull { getFileId(session, it) }?.toList()
      // Affected documents exist but none of them is known to the client
      if (affectedFileIds != null && affectedFileIds.isEmpty()) return@withSession

      val patchItem = RdPatchUndoableActionUpdate(type.toString(), affectedFileIds, action.isGlobal, project.getOrCreateRdProjectId())
      pushChange(session, RdCmdItem(patchItem))
    }
  }

  override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
    if (this.project != project) return

    // Skip while an undo or redo runs in backend-first mode
    if (isUndoRedoBackendFirstInProgress()) return

    // The session is closed under the current command name, while the update descriptor uses the
    // commandName parameter; the two are built separately.
    val currentCommandName = CommandProcessor.getInstance().currentCommandName
    withCloseSession(decryptString(-1356570830, 1356594443, 20455572649704L.toInt()) + currentCommandName) { session ->
      val commandUpdate = RdPatchCmdDescriptorUpdate(/* name  */ decryptString(200114098, 200106451, 70154195900001L.toInt()) + commandName,
        /* groupId  */ getGroupId(session, commandGroupId, isTransparent),
        project.getOrCreateRdProjectId()
      )
      // Update must precede finish: the group id is only known when the command ends, and finish
      // closes the descriptor it applies to.
      pushChange(session, RdCmdItem(commandUpdate))

      val commandFinish = RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())
      pushChange(session, RdCmdItem(commandFinish))
    }
  }

  /**
   * Sends a start and finish pair with an undo group id, then closes the session at once, so the
   * client gets the whole undo or redo as one command.
   */
  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project) return
    // When this returns false, the method stops here and nothing is sent.
    if (!isBackendFirstUndoSupported()) return
    // Undo or redo triggered by a frontend request is not echoed back to the clients.
    if (undoManager().isFrontendRequestProcessing()) return

    // A null editor gives a null editor id, and the undo group is still sent with no editor.
    val textEditorEditor = (editor as? TextEditor)?.editor
    val editorId = textEditorEditor?.let { BackendEditorHost.getTextControlId(it) }

    // A file editor without a text control id can't be addressed on the client
    if (editor != null && editorId == null) return

    val projectId = project.getOrCreateRdProjectId()
    withStartSession(decryptString(2052976443, -2052960964, 102149260150498L.toInt())) { session ->
      val firstPatchItem = RdPatchCmdDescriptorStart(/* name  */ "",
                                                     RdUndoGroupId(editorId, isUndo),
                                                     projectId)
      pushChange(session, RdCmdItem(firstPatchItem))

      val commandFinish = RdPatchCmdDescriptorFinish(projectId)
      pushChange(session, RdCmdItem(commandFinish))
    }
    // The block is empty because all items were pushed inside the start session; this call only
    // closes that session on clients that still have one.
    withCloseSession(decryptString(2052976442, -2052953239, 102149260150498L.toInt())) { _ -> }
  }

  override fun commandMergerFlushed(project: Project?) {
  }

  private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return undoManager().getFileId(session, docRef)
  }

  /**
   * Checks run in priority order: transparency wins over any group object, so a transparent
   * command with a String group still yields RdTrnspGroupId. Edit and delete groups are matched by
   * identity, not equality. Any other group type yields null.
   */
  private fun getGroupId(session: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    if (isTransparent) return RdTrnspGroupId()
    if (commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP) return RdEdtGroupId()
    if (commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP) return RdDelGroupId()
    // DocCommandGroupId groups are not sent
    if (commandGroupId is DocCommandGroupId) return null
    if (commandGroupId is String) return RdStringGroupId(commandGroupId)
    if (commandGroupId is Int) return RdIntGroupId(commandGroupId)
    if (commandGroupId is Document) return getDocumentGroupId(session, commandGroupId)
    return null
  }

  /**
   * Returns null when the document has no backing file or the file cannot be bound to this client
   * session.
   */
  private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val rdVirtualFile = file.bind(session) ?: return null
    return RdDocGroupId(rdVirtualFile)
  }

  /**
   * UNDISPATCHED starts the coroutine body in the calling thread, so everything before its first
   * suspension runs before this method returns. The engine scope owns the coroutine, so it
   * outlives the caller.
   */
  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(true) { session ->
      val clientId = session.clientId
      val idString = decryptString(-1203446198, 1203449430, 108103123384219L.toInt()) + name +
                     decryptString(-1203446197, 1203439551, 108103123384219L.toInt()) + clientId

      BackendPatchEngineHost.getInstance(session).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), CoroutineStart.UNDISPATCHED) {
        // The count is read before the session opens; the value written back is this snapshot plus
        // one, not a re-read.
        var completedCommandCount = BackendUndoManager.getCompletedCommandCount()

        val sessionToken = session.engine.openAccumulatingSession(true, idString, session)

        block(session)

        val ld = LifetimeDefinition()
        try {
          val markupLt = ld.lifetime
          val patchSession = sessionToken.session
          // Global markup on this client stays suppressed under the session's name until the patch
          // completes.
          BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(markupLt, idString)

          patchSession.awaitCompleted()
        }
        finally {
          // Terminating the lifetime ends the suppression even if awaiting the patch throws.
          ld.terminate()
        }

        // The count only advances when no action flow marker is set. Example: a snapshot of 4 is
        // stored as 5.
        if (ActionTimestamp.getFlowMarker() == null) {
          completedCommandCount++
          BackendUndoManager.setCompletedCommandCount(completedCommandCount)
        }
      }
    }
  }

  /**
   * Runs the block and closes the session only for clients that still have a current session. The
   * close name joins two fixed parts with the given name and the client id.
   */
  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession { session ->
      block(session)
      session.engine.closeCurrentSession(decryptString(-765896063, -765901890, 22818395337550L.toInt()) + name +
                                              decryptString(-765896064, 765895562, 22818395337550L.toInt()) + session.clientId)
    }
  }

  /**
   * Visits remote client sessions only. With isStart false, a session is skipped unless its
   * engine, cast to RdPatchEngine, has a current session.
   */
  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    ClientSessionsUtil.forEachSession(getApplication(), ClientKind.REMOTE) { session ->
      if (isStart || (session.engine as RdPatchEngine).currentSession != null)
        block(session)
    }
  }

  private fun pushChange(session: ClientAppSession, step: RdPatchItem) {
    // Appends to the engine's current change scope, so it must run while a session opened by
    // withStartSession is still current.
    session.engine.currentChangeScope.pushChange(step)
  }

  private fun isBackendFirstUndoSupported(): Boolean {
    return false
  }

  /**
   * Throws ClassCastException if the project's UndoManager is not a BackendUndoManager.
   */
  private fun undoManager(): BackendUndoManager = UndoManager.getInstance(project) as BackendUndoManager

  /**
   * Reports true only when backend-first undo is supported and an undo or redo is running;
   * otherwise it returns false without querying the undo manager.
   */
  private fun isUndoRedoBackendFirstInProgress(): Boolean {
    if (!isBackendFirstUndoSupported()) return false

    if (undoManager().isUndoInProgress) return true
    if (undoManager().isRedoInProgress) return true

    return false
  }

  /**
   * Initializers run in declaration order: both tables must exist before BACKEND_COMMAND_PREFIX
   * calls decryptString.
   */
  companion object {
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Lazily filled cache parallel to encryptedStrings; each slot is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(20)
    private val BACKEND_COMMAND_PREFIX: String = decryptString(-2141595905, 2141605552, 128202632183603L.toInt())

    // Splits the packed string tables into their length-prefixed entries
    private fun unpackStrings(): Array<String?> {
      // The second packed table is written after the entries of the first, starting at the count
      // the first call returns.
      val strings = arrayOfNulls<String>(20)
      val count = unpackInto(strings, 0, "", 7, 21)
      unpackInto(strings, count, "", 'P'.code, 100)
      return strings
    }

    /**
     * Returns the next free index in target. Entry characters are xored with xorBase xor a key
     * that cycles over seven values by position within the entry. The first entry's length is
     * given, and each later entry is preceded by one length character.
     */
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, xorBase: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          val key = when (j % 7) {
            0 -> 79; 1 -> 19; 2 -> 105; 3 -> 20; 4 -> 102; 5 -> 94; else -> 61
          }
          chars[j] = (chars[j].code xor (xorBase xor key)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) return count
        // each further entry is preceded by its length
        length = packed[pos].code
        pos++
      }
    }

    private fun decryptString(slotKey: Int, charKey: Int, mask: Int): String {
      // The slot index is the low 16 bits of the three keys xored together; callers' triples must
      // map below 20, the size of both tables.
      val index = (slotKey xor mask xor 0x69df) and 0xffff
      val cached = decryptedStrings[index]
      if (cached != null) return cached

      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the entry's first character picks an 8-bit seed from a fixed 256-entry
      // table.
      val seed = when (chars[0].code and 0xff) {
        0 -> 102; 1 -> 49; 2 -> 85; 3 -> 166; 4 -> 125; 5 -> 129; 6 -> 194; 7 -> 143
        8 -> 1; 9 -> 141; 10 -> 223; 11 -> 98; 12 -> 42; 13 -> 44; 14 -> 214; 15 -> 159
        16 -> 238; 17 -> 110; 18 -> 246; 19 -> 3; 20 -> 12; 21 -> 248; 22 -> 243; 23 -> 51
        24 -> 75; 25 -> 254; 26 -> 213; 27 -> 193; 28 -> 151; 29 -> 37; 30 -> 230; 31 -> 208
        32 -> 135; 33 -> 241; 34 -> 176; 35 -> 104; 36 -> 117; 37 -> 229; 38 -> 5; 39 -> 175
        40 -> 114; 41 -> 109; 42 -> 163; 43 -> 139; 44 -> 247; 45 -> 252; 46 -> 36; 47 -> 177
        48 -> 198; 49 -> 165; 50 -> 94; 51 -> 120; 52 -> 145; 53 -> 0; 54 -> 169; 55 -> 186
        56 -> 204; 57 -> 127; 58 -> 84; 59 -> 253; 60 -> 115; 61 -> 209; 62 -> 33; 63 -> 17
        64 -> 142; 65 -> 4; 66 -> 207; 67 -> 199; 68 -> 119; 69 -> 183; 70 -> 53; 71 -> 216
        72 -> 64; 73 -> 167; 74 -> 96; 75 -> 80; 76 -> 192; 77 -> 182; 78 -> 105; 79 -> 122
        80 -> 233; 81 -> 13; 82 -> 92; 83 -> 251; 84 -> 124; 85 -> 121; 86 -> 242; 87 -> 240
        88 -> 9; 89 -> 56; 90 -> 108; 91 -> 215; 92 -> 87; 93 -> 32; 94 -> 82; 95 -> 203
        96 -> 38; 97 -> 188; 98 -> 185; 99 -> 152; 100 -> 57; 101 -> 19; 102 -> 68; 103 -> 172
        104 -> 250; 105 -> 48; 106 -> 90; 107 -> 136; 108 -> 128; 109 -> 63; 110 -> 24; 111 -> 249
        112 -> 8; 113 -> 231; 114 -> 197; 115 -> 20; 116 -> 189; 117 -> 181; 118 -> 47; 119 -> 187
        120 -> 235; 121 -> 168; 122 -> 69; 123 -> 60; 124 -> 73; 125 -> 171; 126 -> 144; 127 -> 138
        128 -> 118; 129 -> 134; 130 -> 97; 131 -> 28; 132 -> 46; 133 -> 30; 134 -> 148; 135 -> 61
        136 -> 23; 137 -> 111; 138 -> 225; 139 -> 211; 140 -> 89; 141 -> 173; 142 -> 244; 143 -> 65
        144 -> 103; 145 -> 131; 146 -> 34; 147 -> 196; 148 -> 164; 149 -> 31; 150 -> 14; 151 -> 202
        152 -> 83; 153 -> 200; 154 -> 155; 155 -> 100; 156 -> 191; 157 -> 71; 158 -> 66; 159 -> 58
        160 -> 91; 161 -> 45; 162 -> 157; 163 -> 179; 164 -> 149; 165 -> 195; 166 -> 130; 167 -> 170
        168 -> 74; 169 -> 35; 170 -> 237; 171 -> 206; 172 -> 133; 173 -> 72; 174 -> 205; 175 -> 126
        176 -> 15; 177 -> 184; 178 -> 55; 179 -> 93; 180 -> 217; 181 -> 234; 182 -> 218; 183 -> 22
        184 -> 67; 185 -> 224; 186 -> 236; 187 -> 210; 188 -> 113; 189 -> 212; 190 -> 78; 191 -> 10
        192 -> 140; 193 -> 156; 194 -> 158; 195 -> 232; 196 -> 150; 197 -> 43; 198 -> 11; 199 -> 86
        200 -> 220; 201 -> 190; 202 -> 59; 203 -> 54; 204 -> 180; 205 -> 39; 206 -> 79; 207 -> 239
        208 -> 95; 209 -> 132; 210 -> 160; 211 -> 146; 212 -> 99; 213 -> 40; 214 -> 116; 215 -> 16
        216 -> 201; 217 -> 107; 218 -> 101; 219 -> 137; 220 -> 52; 221 -> 62; 222 -> 221; 223 -> 21
        224 -> 7; 225 -> 6; 226 -> 29; 227 -> 154; 228 -> 81; 229 -> 41; 230 -> 222; 231 -> 88
        232 -> 70; 233 -> 219; 234 -> 255; 235 -> 123; 236 -> 27; 237 -> 161; 238 -> 2; 239 -> 174
        240 -> 227; 241 -> 112; 242 -> 153; 243 -> 76; 244 -> 228; 245 -> 106; 246 -> 18; 247 -> 245
        248 -> 26; 249 -> 77; 250 -> 147; 251 -> 178; 252 -> 25; 253 -> 226; 254 -> 162; else -> 50
      }
      // The low and high bytes of the mixed key, each minus the seed and wrapped into 0–255, start
      // the keys for even and odd positions. Example: a mixed key of 0x1234 and a seed of 0x20
      // give evenKey 0x14 and oddKey 242.
      val mixed = charKey xor mask
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character, its key is rotated right by 3 within 8 bits and xored with the
          // decoded character, so every output depends on those before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Stored so later calls with the same slot return the cached instance without decoding
      // again.
      decryptedStrings[index] = result
      return result
    }
  }
}
