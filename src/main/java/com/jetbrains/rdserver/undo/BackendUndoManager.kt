package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoFlushRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.undo.RdAbstractUndoManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.vfs.bind
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class BackendUndoManager(project: Project) : RdAbstractUndoManager(project) {
  companion object {
    // XOR masks applied per character position while unpacking the string chunks
    private val CHUNK_MASKS = intArrayOf(26, 98, 110, 23, 29, 5, 18)

    // Initial key shift, selected by the first character of an encoded string
    private val KEY_SHIFTS = intArrayOf(
      231, 21, 154, 112, 195, 180, 228, 7, 219, 84,
      36, 39, 77, 222, 66, 176, 92, 128, 82, 123,
      37, 8, 239, 115, 65, 27, 75, 193, 100, 109,
      218, 127, 3, 177, 243, 76, 241, 52, 29, 33,
      159, 236, 9, 64, 255, 133, 70, 208, 71, 68,
      142, 32, 93, 72, 215, 229, 182, 202, 59, 214,
      44, 79, 94, 156, 53, 30, 187, 1, 41, 251,
      34, 87, 132, 31, 13, 200, 150, 129, 107, 139,
      57, 147, 28, 237, 210, 17, 40, 110, 166, 178,
      104, 14, 95, 81, 56, 161, 91, 85, 5, 131,
      145, 42, 235, 242, 4, 185, 186, 19, 101, 138,
      99, 181, 12, 89, 124, 227, 249, 153, 119, 141,
      25, 80, 179, 108, 23, 47, 162, 151, 232, 221,
      83, 0, 216, 155, 118, 164, 16, 146, 61, 11,
      212, 62, 137, 74, 172, 117, 246, 167, 136, 50,
      174, 196, 250, 226, 158, 116, 90, 244, 160, 35,
      106, 211, 86, 140, 130, 233, 46, 78, 225, 163,
      58, 191, 190, 144, 73, 134, 114, 248, 125, 207,
      192, 197, 165, 69, 143, 188, 220, 254, 170, 96,
      203, 102, 60, 121, 111, 10, 38, 169, 189, 103,
      24, 247, 48, 26, 49, 204, 245, 6, 67, 55,
      148, 149, 183, 20, 171, 199, 63, 253, 238, 54,
      157, 201, 105, 224, 43, 135, 194, 45, 217, 120,
      173, 252, 234, 184, 2, 122, 113, 152, 51, 230,
      88, 18, 15, 223, 175, 198, 97, 126, 205, 98,
      209, 168, 240, 206, 22, 213,
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(16)

    private val LOG = Logger.getInstance(BackendUndoManager::class.java)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(16)
      var count = 0
      // Each chunk is a run of segments; every segment after the first is preceded by its length
      val chunks = listOf(Triple("", 7, 11), Triple("", 10, 58))
      for ((packed, firstLength, key) in chunks) {
        var length = firstLength
        var start = 0
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          var j = 0
          do {
            chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
            j++
          } while (j < chars.size)
          strings[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      return strings
    }

    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      val index = (id xor salt xor 0xffffdf65.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  private val isFrontendUndoRequestProcessing = AtomicBoolean()
  // True while a frontend request is executing.
  private val isFrontendRequestExecuting = AtomicBoolean()

  override fun createUndoSpy(): UndoSpy = BackendUndoSpy(project)

  override fun canUseOriginator(): Boolean {
    return !isFrontendRequestExecuting.get()
  }

  override fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    docRef.file?.let { return it.bind(session) }
    docRef.document?.let { document ->
      // If it's a document reference:
      // - If it's bound to a file, then send it
      // - If it's not bound to a file, then return null
      FileDocumentManager.getInstance().getFile(document)?.let { return it.bind(session) }
    }
    // File can be null if document isn't bound to a file
    return null
  }

  internal fun frontendRequestExecutionStarted() = isFrontendRequestExecuting.set(true)

  internal fun frontendRequestExecutionFinished() = isFrontendRequestExecuting.set(false)

  /**
   * Handle [request] from the frontend which is a part of user action (undo or flush).
   *
   * In case of undo/redo, [changeScope] will be filled with stack size items for the file editor and its documents.
   */
  internal fun handleFrontendRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    when (request) {
      is RdUndoRedoRequest -> handleUndoRedoRequest(context, changeScope, request)
      is RdUndoFlushRequest -> handleUndoFlushRequest()
    }
  }

  internal fun isFrontendRequestProcessing() = isFrontendUndoRequestProcessing.get()

  /**
   * Does the following:
   *  1. Finds corresponding [FileEditor]
   *  2. Filters docRefs of the editor whose file IDs are present in the frontend request
   *  3. Makes undo/redo in the backend if it's available
   *  4. Adds [RdStackSizeItem]s to [changeScope] for the editor and each filtered document.
   *      Stack sizes are set to -1 if they differ from the frontend ones.
   *  5. Reports about undo corruption caused by Undo/Redo if any.
   */
  private fun handleUndoRedoRequest(
    context: RequestExecutionContext,
    changeScope: ChangeScope,
    request: RdUndoRedoRequest,
  ) {
    val errorMessage = Ref<String>()
    val isUndo = request.isUndo
    val fileEditor = getFileEditor(context, request)
    val docsFromBackend = getDocRefs(context.appSession, fileEditor).filter { it.fileId in request.fileIds }

    if (!isUndoRedoAvailable(fileEditor, isUndo)) {
      errorMessage.set(decryptString(-2101157955, -2101158328, 71006500487390L.toInt()))
    }
    else {
      try {
        isFrontendUndoRequestProcessing.set(true)
        undoOrRedo(fileEditor, isUndo)
      }
      finally {
        isFrontendUndoRequestProcessing.set(false)
      }
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.warn(dumpState(fileEditor, decryptString(-2101157956, -2101166285, 71006500487390L.toInt())))
      }

      // docs data and file-level data
      pushStackSizeItem(request, errorMessage, changeScope, null, null)
      for ((fileId, docRef) in docsFromBackend) {
        pushStackSizeItem(request, errorMessage, changeScope, fileId, docRef)
      }
    }

    errorMessage.get()?.let { reportUndoCorruption(fileEditor, it) }
  }

  private fun handleUndoFlushRequest() {
    flushCurrentCommandMerger()
  }

  private fun pushStackSizeItem(
    request: RdUndoRedoRequest,
    errorMessage: Ref<String>,
    changeScope: ChangeScope,
    fileId: RdFileId?,
    docRef: DocumentReference?,
  ) {
    val undoStackSize = getStackSize(docRef, true)
    val redoStackSize = getStackSize(docRef, false)
    val patchItem = if (sameStackSizes(fileId, request, undoStackSize, redoStackSize)) {
      // If frontend and backend stack sizes are equal, they're synchronized.
      RdStackSizeItem(fileId, undoStackSize, redoStackSize)
    }
    else {
      // Undo corruption
      val message = decryptString(-899550437, 899548453, 137255169436787L.toInt()) + fileId +
                    decryptString(-899550440, 899547381, 137255169436787L.toInt())
      if (errorMessage.isNull) errorMessage.set(message) else errorMessage.set(errorMessage.get() + "\n" + message)
      RdStackSizeItem(fileId, -1, -1) // Stack size can't be -1. -1 means they are not synced
    }
    changeScope.pushChange(patchItem)
  }

  private fun reportUndoCorruption(
    fileEditor: FileEditor?,
    errorMessage: String,
  ) {
    val needClearStacks = !UndoRemoteBehaviorService.isBackendFallbackEnabled()

    LOG.warn(decryptString(-2050393652, 2050409284, 2355692480160L.toInt()) + needClearStacks + "\n" + errorMessage + "\n" +
             dumpState(fileEditor, decryptString(-2050393651, 2050417096, 2355692480160L.toInt())))

    if (!needClearStacks) return

    clearStacks(fileEditor)

    LOG.warn(dumpState(fileEditor, decryptString(-2050393649, -2050402327, 2355692480160L.toInt())))
  }

  /**
   * @return editor with the file editor id of the [request], or `null` if the request has no file editor id
   * @throws IllegalArgumentException if no project session or no editor was found
   */
  private fun getFileEditor(context: RequestExecutionContext, request: RdUndoRedoRequest): FileEditor? {
    val editorId = request.fileEditorId ?: return null
    val projectSession = context.appSession.projectSessions.firstOrNull { it.project == project }
                         ?: throw IllegalArgumentException(decryptString(-958528487, 958511126, 64687460965239L.toInt()))
    return BackendFileEditorHost.getInstance(projectSession).getEditor(editorId)
           ?: throw IllegalArgumentException(decryptString(-958528482, 958504231, 64687460965239L.toInt()))
  }

  /**
   * Checks if backend and frontend [backendUndoStackSize] and [backendRedoStackSize] are equal
   * to find out whether frontend was synchronized.
   *
   * @return `true` if [backendUndoStackSize] and [backendRedoStackSize] are equal to the ones registered in [frontendRequest]
   *  or undo/redo item wasn't found in the [frontendRequest]
   */
  private fun sameStackSizes(
    fileId: RdFileId?,
    frontendRequest: RdUndoRedoRequest,
    backendUndoStackSize: Int,
    backendRedoStackSize: Int,
  ): Boolean {
    val index = getIndex(fileId, frontendRequest).takeIf { it != -1 } ?: return true
    return backendUndoStackSize == frontendRequest.undoStackSizes[index] &&
           backendRedoStackSize == frontendRequest.redoStackSizes[index]
  }

  /** @return 0 if [fileId] is `null`, -1 if it isn't in [RdUndoRedoRequest.fileIds], and 1 + its index there otherwise */
  private fun getIndex(
    fileId: RdFileId?,
    request: RdUndoRedoRequest,
  ): Int {
    if (fileId == null) return 0
    val index = request.fileIds.indexOfFirst { it == fileId }.takeIf { it != -1 } ?: return -1
    // The stack size lists hold the value for a `null` file ID at index 0, so indices of file IDs are shifted by one.
    return index + 1
  }
}
