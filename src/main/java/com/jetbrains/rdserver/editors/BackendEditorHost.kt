/*
 * Builds an initial-state patch for a batch of remote text controls and queues markup recovery for
 * them. getEditorStates opens an accumulating session on the client's patch engine and has each
 * document and editor synchronizer send its initial text and caret state. It returns the built
 * patch, and before that closes any sessions this call left open, with an error logged. Log and
 * assertion texts come from a string table: unpackStrings fills PACKED_STRINGS once at load, and
 * decodeString turns an entry into text on first use and caches it in decodedStrings.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.engine

// Per-character XOR keys used while unpacking the string table
private val UNPACK_KEYS = intArrayOf(48, 34, 61, 66, 72, 21, 53)

// Byte substitution selected by the first character of a packed string
private val SUBSTITUTION_TABLE = intArrayOf(
  231, 167, 137, 219, 86, 171, 254, 145, 182, 79, 29, 27, 251, 1, 15, 9,
  65, 181, 16, 227, 91, 209, 107, 190, 248, 20, 215, 2, 61, 49, 22, 238,
  62, 211, 18, 76, 132, 43, 143, 7, 188, 144, 126, 237, 38, 98, 45, 178,
  198, 32, 155, 51, 119, 239, 210, 5, 233, 17, 157, 146, 85, 208, 124, 158,
  59, 172, 68, 77, 69, 139, 163, 131, 149, 234, 39, 128, 160, 105, 170, 226,
  193, 23, 125, 122, 56, 176, 156, 255, 35, 141, 192, 83, 173, 162, 53, 195,
  33, 217, 138, 151, 60, 203, 243, 197, 220, 90, 213, 245, 74, 84, 95, 180,
  134, 66, 169, 34, 48, 253, 252, 63, 130, 247, 81, 47, 159, 55, 232, 31,
  52, 92, 184, 236, 133, 202, 165, 88, 186, 154, 161, 41, 177, 26, 121, 168,
  72, 189, 229, 101, 46, 13, 201, 113, 136, 185, 214, 194, 57, 36, 104, 164,
  67, 110, 96, 100, 97, 82, 179, 250, 235, 241, 116, 10, 108, 183, 187, 205,
  70, 228, 115, 207, 127, 42, 6, 200, 224, 0, 28, 14, 64, 230, 129, 175,
  40, 152, 30, 191, 112, 196, 249, 111, 89, 93, 54, 147, 240, 212, 216, 225,
  4, 106, 174, 246, 8, 37, 117, 99, 71, 166, 24, 75, 103, 11, 204, 206,
  87, 19, 244, 3, 135, 221, 123, 153, 58, 140, 114, 80, 150, 223, 50, 109,
  118, 222, 102, 242, 25, 120, 12, 148, 94, 73, 142, 218, 78, 44, 21, 199,
)

private val PACKED_STRINGS: Array<String?> = unpackStrings()

/**
 * Same 17 slots as the packed table; a slot stays null until decodeString first fills it.
 */
private val decodedStrings = arrayOfNulls<String>(17)

private val LOG = Logger.getInstance(BackendEditorHost::class.java)

// Splits the packed blobs into length-prefixed chunks and applies the first XOR layer
private fun unpackStrings(): Array<String?> {
  // Each chunk lands in the next free slot, in blob order, so slot numbers run on across both
  // blobs.
  val strings = arrayOfNulls<String>(17)
  var count = 0
  val blobs = arrayOf("", "")
  // Only the first chunk of each blob has its length given here; each later length is read from
  // the character just before that chunk.
  val firstLengths = intArrayOf(27, 13)
  val salts = intArrayOf(35, 83)
  for (blobIndex in blobs.indices) {
    val blob = blobs[blobIndex]
    val salt = salts[blobIndex]
    var chunkLength = firstLengths[blobIndex]
    // Starts at -1 so the increment at the loop head reaches 0 for the first chunk and, on later
    // passes, steps past the length character.
    var offset = -1
    while (true) {
      offset++
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      var j = 0
      do {
        // The key combines the blob's salt with UNPACK_KEYS chosen by position in the chunk, so
        // position 8 uses UNPACK_KEYS[1].
        chars[j] = (chars[j].code xor (salt xor UNPACK_KEYS[j % 7])).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      offset += chunkLength
      // Ends this blob once the offset reaches its end; otherwise the character at the offset
      // gives the next chunk's length.
      if (offset >= blob.length) break
      chunkLength = blob[offset].code
    }
  }
  return strings
}

// Decodes one entry of the string table on first use and caches it
private fun decodeString(selector: Int, seed: Int, key: Int): String {
  val index = (selector xor key xor 0xffff9077.toInt()) and 0xffff
  // A cached entry is returned as is, so later calls with another seed still get the first decoded
  // text.
  decodedStrings[index]?.let { return it }
  val chars = PACKED_STRINGS[index]!!.toCharArray()
  val substitution = SUBSTITUTION_TABLE[chars[0].code and 0xff]
  val mixed = seed xor key
  // Even positions start from the low byte of seed xor key and odd positions from its second byte,
  // each minus the substitution value and wrapped into 0..255.
  var evenKey = (mixed and 0xff) - substitution
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - substitution
  if (oddKey < 0) oddKey += 256
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // Rotates the 8-bit key right by 3 and mixes in the decoded character, so 0x01 becomes 0x20
      // before the xor; each even position depends on all earlier even ones.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[index] = decoded
  return decoded
}

internal suspend fun getEditorStates(session: ClientAppSession, ids: List<TextControlId>): RdPatch {
  // Only the low 32 bits of the long are kept; this one key goes to every decodeString call below.
  val stringKey = 98360550770691L.toInt()
  // The message lambda runs only when JVM assertions are on and the list is empty.
  assert(ids.isNotEmpty()) {
    decodeString(-1504683600 + -(-32452).toChar().code, -1504683600 - 31806, stringKey)
  }
  LOG.warn(decodeString(-1504683600 + -(-32453).toChar().code, -1504683600 + -(-19443).toChar().code, stringKey) +
           session.clientId +
           decodeString(-1504683600 + -(-32454).toChar().code, 1504683600 + (-31894).toChar().code, stringKey) +
           ids)

  val result = try {
    val host = BackendEditorHost.getInstance(session)
    val engine = session.engine
    val reason = decodeString(-1504683600 + -(-32455).toChar().code, 1504683600 + (-23191).toChar().code, stringKey)
    engine.softAssertThereIsNoActivePatch(
      decodeString(-1504683600 + -(-32448).toChar().code, -1504683600 + -(-31550).toChar().code, stringKey))
    // Recorded after the soft check, so cleanup below only touches sessions opened during this
    // call.
    val hadActivePatch = engine.hasActivePatch

    val patch = try {
      // use closes the token when the block ends, including when it throws.
      engine.openAccumulatingSession(false, reason).use { token ->
        val logger = fileLogger()
        // A failure for one id is logged and skips the remaining ids, but the patch is still built
        // from what has accumulated.
        runCatching {
          token.session.changeScope
          for (id in ids) {
            // Ids without a document synchronizer get nothing; ids with one but no editor
            // synchronizer still send their text.
            val synchronizer = id.documentId.toSynchronizerOrNull(session) ?: continue
            synchronizer.sendInitialTextChange()
            val editorSynchronizer = host.tryGetSynchronizer(id) ?: continue
            editorSynchronizer.sendInitialCaretState()
          }
        }.getOrLogException(logger)
        // The patch is built and the session cleared before the token closes.
        token.session.buildPatchAndClear()
      }
    }
    catch (e: Throwable) {
      // Close sessions that were left open by this call
      if (!hadActivePatch && engine.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error(
          decodeString(-1504683600 + -(-32461).toChar().code, 1504683600 + (-15567).toChar().code, stringKey))
        // Keeps closing until none remain, so nested sessions left over are all closed before the
        // original failure is rethrown.
        while (engine.hasActivePatch) {
          engine.closeCurrentSession(
            decodeString(-1504683600 + -(-32462).toChar().code, 1504683600 + (-26283).toChar().code, stringKey) + reason)
        }
      }
      throw e
    }
    // Same cleanup on the success path, after the token has closed.
    if (!hadActivePatch && engine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(
        decodeString(-1504683600 + -(-32451).toChar().code, 1504683600 + (-20881).toChar().code, stringKey))
      while (engine.hasActivePatch) {
        engine.closeCurrentSession(
          decodeString(-1504683600 + -(-32460).toChar().code, -1504683600 + -(-23112).toChar().code, stringKey) + reason)
      }
    }

    // Queued for later on the UI thread, so the patch is returned without waiting for markup
    // recovery.
    application.invokeLater {
      // The session may be disposed between queueing and running.
      if (session.isDisposed) return@invokeLater
      // Sets remove duplicates, so several ids sharing one document or editor recover its markup
      // once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        val synchronizer = id.documentId.toSynchronizerOrNull(session) ?: continue
        documents.add(synchronizer.document)
        val editorSynchronizer = host.tryGetSynchronizer(id) ?: continue
        editors.add(editorSynchronizer.editor)
      }
      val markupHost = BackendMarkupHost.getInstance(session)

      for (document in documents) {
        // A document's markup is recovered once per project session of the client.
        for (projectSession in session.projectSessions) {
          val contributor = markupHost.getContributor(document, projectSession.project)
          contributor?.recoverMarkupState()
        }
      }

      for (editor in editors) {
        val contributor = markupHost.getContributor(editor)
        contributor?.recoverMarkupState()
      }
    }
    patch
  }
  catch (e: Throwable) {
    // Logged, then rethrown unchanged.
    LOG.warn(decodeString(-1504683600 + -(-32456).toChar().code, 1504683600 + (-30464).toChar().code, stringKey))
    throw e
  }
  // Reached only when the patch was built without throwing.
  LOG.warn(decodeString(-1504683600 + -(-32463).toChar().code, 1504683600 + 25352, stringKey))
  return result
}
