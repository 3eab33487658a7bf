/*
 * Collects logs into a zip archive and sends it to the client that asked for them. A request from
 * a session that is not the owner needs the host user's OK in a dialog. The host's log folder,
 * plus the other remote clients' logs when wanted, go into a temporary file, which is sent by file
 * transmission and deleted once the send completes. Log messages, file names and message keys come
 * from encoded string tables through decrypt and decryptDialogString, each of which decodes an
 * entry once and caches it.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

// The string literals of this file are kept encoded: the table is unpacked once, each entry is decoded on first use.
private val encodedStrings: Array<String?> = decodeStringTable(24, "", 34, 88, "", 32, 56,
                                                               intArrayOf(122, 12, 38, 49, 75, 38, 56))
/**
 * Caches decoded entries by slot. Null means the entry has not been decoded yet. The size matches
 * the 24 entries of the table.
 */
private val decodedStrings = arrayOfNulls<String>(24)

/**
 * Indexed by the low byte of an entry's first character. The value found is subtracted from both
 * starting keys in decryptString. With 256 values, every byte has a place.
 */
private val STRING_OFFSETS = intArrayOf(
  154, 194, 96, 30, 22, 157, 48, 221, 0, 50,
  41, 29, 99, 249, 47, 46, 80, 185, 65, 229,
  28, 163, 94, 213, 197, 107, 209, 236, 159, 68,
  160, 5, 3, 129, 67, 244, 13, 151, 222, 214,
  69, 217, 147, 130, 241, 124, 92, 37, 165, 9,
  132, 7, 78, 150, 169, 238, 174, 86, 90, 17,
  133, 204, 39, 62, 8, 240, 45, 137, 128, 44,
  95, 36, 251, 198, 232, 102, 135, 199, 10, 182,
  116, 31, 146, 126, 79, 33, 113, 108, 227, 206,
  253, 103, 141, 215, 223, 23, 42, 119, 110, 136,
  233, 117, 120, 122, 98, 24, 179, 71, 6, 114,
  72, 166, 246, 208, 203, 66, 109, 84, 58, 51,
  224, 139, 216, 131, 153, 186, 21, 25, 123, 49,
  15, 81, 177, 52, 77, 188, 195, 100, 112, 156,
  170, 83, 63, 162, 35, 54, 38, 237, 180, 104,
  245, 106, 40, 171, 14, 228, 60, 125, 148, 172,
  218, 73, 85, 127, 196, 145, 155, 12, 168, 87,
  231, 220, 242, 252, 201, 32, 191, 193, 152, 93,
  234, 178, 189, 142, 176, 43, 181, 64, 254, 20,
  161, 34, 105, 1, 210, 134, 74, 143, 57, 19,
  255, 248, 121, 97, 118, 75, 11, 16, 164, 2,
  175, 82, 76, 111, 235, 243, 4, 239, 101, 26,
  219, 226, 18, 207, 88, 70, 59, 212, 53, 225,
  200, 202, 138, 55, 205, 61, 115, 91, 56, 211,
  190, 247, 184, 27, 230, 192, 144, 149, 183, 173,
  158, 167, 187, 140, 89, 250
)

/**
 * Plays the same role as STRING_OFFSETS, but for the dialog table.
 */
private val DIALOG_STRING_OFFSETS = intArrayOf(
  97, 120, 117, 164, 9, 93, 54, 68, 99, 240,
  251, 236, 62, 243, 187, 152, 235, 121, 107, 231,
  6, 161, 232, 207, 230, 126, 190, 29, 226, 211,
  14, 130, 199, 204, 113, 168, 128, 170, 202, 167,
  145, 49, 20, 186, 77, 59, 247, 114, 58, 138,
  158, 184, 70, 13, 43, 182, 31, 110, 44, 11,
  26, 153, 51, 74, 7, 66, 139, 196, 213, 4,
  16, 81, 223, 217, 27, 156, 237, 157, 8, 119,
  82, 162, 255, 48, 91, 248, 146, 92, 219, 84,
  64, 193, 242, 174, 106, 149, 18, 143, 127, 96,
  34, 42, 176, 3, 125, 250, 233, 209, 238, 191,
  241, 253, 61, 103, 100, 57, 123, 144, 38, 22,
  136, 178, 78, 244, 76, 65, 131, 95, 220, 86,
  109, 228, 129, 89, 35, 141, 140, 234, 172, 151,
  32, 19, 142, 147, 205, 133, 12, 169, 137, 148,
  88, 33, 210, 135, 41, 45, 36, 104, 10, 239,
  47, 216, 180, 0, 215, 252, 155, 85, 254, 71,
  229, 30, 122, 225, 177, 28, 5, 203, 246, 198,
  83, 15, 37, 189, 214, 46, 222, 116, 183, 52,
  73, 195, 69, 87, 60, 111, 227, 245, 181, 124,
  200, 80, 150, 1, 224, 112, 24, 201, 165, 160,
  25, 134, 101, 212, 98, 115, 197, 132, 188, 39,
  63, 55, 221, 17, 159, 208, 2, 175, 163, 206,
  21, 53, 23, 192, 173, 40, 194, 171, 90, 75,
  108, 102, 166, 154, 72, 185, 67, 105, 118, 50,
  249, 56, 79, 94, 218, 179
)

// Strings of the log collection dialog, unpacked when the dialog is first needed.
private object DialogStrings {
  // Being an object, this is built on the first access to its members, which happens in
  // decryptDialogString.
  val encoded: Array<String?> = decodeStringTable(5, "", 47, 65, "", 24, 19,
                                                  intArrayOf(14, 48, 126, 49, 7, 73, 92))
  val decoded = arrayOfNulls<String>(5)
}

private val logger = logger<BackendDiagnosticsHost>()

suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  // toInt keeps the low 32 bits of the literal. The result is the key passed to every decrypt call
  // in this function.
  val stringKey = 114969943807753L.toInt()
  // In these index and seed expressions, (-n).toChar().code equals 65536 - n for n from 1 to
  // 65535. For example, (-1).toChar().code is 65535.
  logger.info(decrypt(2035779240 - (-20673).toChar().code, 2035779240 - (-19171).toChar().code, stringKey))

  val clientDescription = session.name
  // If the host user declines, nothing is collected and the client gets null.
  if (!askForLogCollection(projectId, session, clientDescription)) {
    return null
  }

  // The outer try covers collecting the logs and the inner try covers sending them. Either failure
  // is logged and yields null.
  return try {
    val project = projectId?.toProject()
    val file = collectLogsBackend(project, true)
    try {
      // The file transmission service is obtained on the EDT.
      val transmissionHost = withContext(Dispatchers.EDT) { session.getFileTransmissionService() }

      // The request pairs a fixed name from the table with a random UUID, so each send can be told
      // apart.
      val request = FileTransmissionRequest(
        decrypt(2035779240 - (-20672).toChar().code, -2035779240 - -(-3979).toChar().code, stringKey),
        UUID.randomUUID())

      // The send is asynchronous. The function returns right after starting it, not after
      // delivery.
      val future = transmissionHost.sendFileAsync(file, request)
      // handleAsync runs whether the send succeeds or fails, so the temporary file is removed in
      // both cases.
      future.handleAsync { _, _ ->
        val path = file.toPath()
        deleteTempDirectory(path)
      }

      // The client receives the name and UUID of the request, to match them with the file it is
      // sent.
      LogFileData(request.name, request.uuid)
    }
    catch (e: Throwable) {
      logger.warn(decrypt(2035779240 - (-20674).toChar().code, 2035779240 - (-14096).toChar().code, stringKey), e)
      null
    }
  }
  catch (e: Throwable) {
    logger.warn(decrypt(2035779240 - (-20674).toChar().code, 2035779240 - (-14096).toChar().code, stringKey), e)
    null
  }
}

suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  val stringKey = 16852723609034L.toInt()
  // Other clients' logs are gathered first, under a cancellable progress. When collectClientLogs
  // is false, the list is empty.
  val userLogs = if (collectClientLogs) withProgress(project, IdeBundle.message(
    decrypt(728093850 - 26336, 728093850 - (-27689).toChar().code, stringKey)), true) {
    collectClientLogs()
  } else emptyList()
  // The base of the file name depends on whether the process runs as a remote development host.
  val logsFileName = if (AppMode.isRemoteDevHost()) decrypt(728093850 - 26338, -728093850 - -30651, stringKey)
  else decrypt(728093850 - 26337, 728093850 - (-32558).toChar().code, stringKey)
  // The current time, formatted with a pattern from the table, is appended to the file name, so
  // archives made at different times get different names.
  val date = SimpleDateFormat(decrypt(728093850 - 26332, 728093850 - (-29816).toChar().code, stringKey)).format(Date())
  // The last argument asks for the temporary file to be deleted when the process exits.
  val zippedLogsFile = FileUtil.createTempFile(
    logsFileName + decrypt(728093850 - 26331, 728093850 - (-16631).toChar().code, stringKey) + date,
    decrypt(728093850 - 26334, -728093850 - -26908, stringKey), true)
  // Zipping runs under a progress that cannot be cancelled, on the IO dispatcher, since it is
  // blocking file work.
  withProgress(project, IdeBundle.message(decrypt(728093850 - 26344, 728093850 - (-14514).toChar().code, stringKey)), false) {
    withContext(Dispatchers.IO) {
      zipLogs(project, zippedLogsFile, userLogs)
    }
  }

  return zippedLogsFile
}

private fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>,
                            prefixGenerator: UniqueNameGenerator,
                            compressor: Compressor.Zip) {
  // The key used by both decrypt calls in the loop below.
  val stringKey = 114428220215641L.toInt()
  // Each triple holds a client's log file, or null if fetching failed, then the client's name,
  // then the error message, or null on success.
  for ((logFile, clientName, exceptionStr) in userLogs) {
    val clientPrefix = FileUtil.sanitizeFileName(clientName)

    // A shared generator makes the prefixes unique, so two clients with the same sanitized name
    // end up in separate places in the archive.
    val uniquePrefix = prefixGenerator.generateUniqueName(clientPrefix)
    logFile?.let {
      // The client's zip is copied into the archive under its prefix, and its temporary directory
      // is deleted afterwards.
      compressor.addAllFromZip(logFile.toPath(), uniquePrefix)
      deleteTempDirectory(logFile.toPath())
    }
    exceptionStr?.let {
      // A client whose logs failed is logged as an error with its name and message, and nothing is
      // added to the archive for it.
      logger.error(decrypt(-1701550740 - -27579, 1701550740 - 24742, stringKey) + clientName +
                   decrypt(-1701550740 - -27578, -1701550740 - -24372, stringKey) + exceptionStr)
    }
  }
}

/**
 * Collects the project fingerprints of the current backend.
 */
fun getFingerprints(): FingerprintsData {
  val fingerprintJsonManager = FingerprintJsonManager()
  val backendProjectFingerprintsPath = fingerprintJsonManager.getProjectFingerprintFilePath()
  val fingerprints = fingerprintJsonManager.getFingerprints(backendProjectFingerprintsPath, true)
  // Only the fingerprint values are sent to the client, not the other fields of each entry.
  return FingerprintsData(fingerprints.map { it.fingerprint })
}

private suspend fun <T> withProgress(
  project: Project?,
  @Nls title: String,
  cancellable: Boolean,
  action: suspend CoroutineScope.() -> T
): T {
  // Progress is shown only when a project is known. Without one, the action runs in a plain
  // coroutine scope with no UI.
  return if (project != null)
    withBackgroundProgress(project, title, cancellable, action)
  else
    coroutineScope(action)
}

private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean {
  // Only a request from a session that is not the owner needs confirmation. For the owner, this
  // function returns true without a dialog.
  val confirmRequired = !session.isOwner
  // The dialog runs on the EDT under the local client id, so it is shown to the host user, not to
  // the requesting client.
  return !confirmRequired || withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    writeIntentReadAction {
      val stringKey = 31380186564159L.toInt()
      // The message receives the client's description and the host's log path as parameters. Only
      // the OK button yields true.
      Messages.showOkCancelDialog(projectId?.toProject(),
                                  SplitBackendBundle.message(decryptDialogString(1155513120 - 2842, 1155513120 - 4017, stringKey),
                                                             clientDescription, PathManager.getLogPath()),
                                  PlatformSplitBundle.message(decryptDialogString(1155513120 - 2844, 1155513120 + 3603, stringKey)),
                                  SplitBackendBundle.message(decryptDialogString(1155513120 - 2845, 1155513120 + 9200, stringKey)),
                                  CommonBundle.getCancelButtonText(),
                                  Messages.getWarningIcon()) == Messages.OK
    }
  }
}

private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val clientSession = application.currentSession
  // The current session is excluded only when it is remote, because its clientId is compared
  // against remote sessions only.
  val currentRemoteClientId = if (clientSession.isRemote) clientSession.clientId else null
  // All remote project sessions in the current session's projects are collected and reduced to
  // distinct app sessions, so a client present in two projects is asked only once.
  val sessions = clientSession.projectSessions
                   .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
                   .filter { it.clientId != currentRemoteClientId }
                   .map { it.appSession }
                   .distinct()

  // One progress step is reported per client, and clients are queried concurrently. A
  // LogTransmissionException becomes that client's failure entry, while any other exception
  // propagates.
  return reportProgress(sessions.size) { reporter ->
    sessions.mapConcurrent {
      reporter.step {
        try {
          Triple(getLogsFromClient(it), it.name, null)
        }
        catch (e: LogTransmissionException) {
          Triple(null, it.name, e.message)
        }
      }
    }
  }.toList()
}

/**
 * Requests the logs of the given client session.
 */
private suspend fun getLogsFromClient(session: ClientAppSession): File? {
  // The key used by both decrypt calls in this function.
  val stringKey = 43655262799028L.toInt()
  val backendDiagnosticsHost = BackendDiagnosticsHost.getInstance(session)
  val clientDescription = session.name
  // A null answer from the client becomes a LogTransmissionException, which collectClientLogs
  // records as that client's failure.
  val logFileData = backendDiagnosticsHost.getLog()
                       ?: throw LogTransmissionException(
                         decrypt(-1215281040 - -(-927).toChar().code, 1215149970 + (-9559).toChar().code, stringKey))
  // The file is downloaded inside an indeterminate progress step titled from the bundle.
  return indeterminateStep(IdeBundle.message(
    decrypt(-1215281040 - -(-926).toChar().code, -1215149970 + -(-1528).toChar().code, stringKey))) {
    getLogsFromClientStep(logFileData, clientDescription, session)
  }
}

/**
 * Reads from the main table, which has its own offsets and mask.
 */
private fun decrypt(index: Int, seed: Int, key: Int): String =
  decryptString(encodedStrings, decodedStrings, STRING_OFFSETS, 0xffffc070.toInt(), index, seed, key)

/**
 * Reads from the dialog table, which has its own offsets and mask. The first call also builds
 * DialogStrings.
 */
private fun decryptDialogString(index: Int, seed: Int, key: Int): String =
  decryptString(DialogStrings.encoded, DialogStrings.decoded, DIALOG_STRING_OFFSETS, 0x3638, index, seed, key)

// Unpacks two runs of encoded text into a table; see decodeRuns for the layout of a run.
private fun decodeStringTable(size: Int,
                              first: String, firstLength: Int, firstKey: Int,
                              second: String, secondLength: Int, secondKey: Int,
                              salt: IntArray): Array<String?> {
  val table = arrayOfNulls<String>(size)
  // The second run is written from the index where the first run ended, so both runs fill a single
  // table in order.
  val count = decodeRuns(table, 0, first, firstLength, firstKey, salt)
  decodeRuns(table, count, second, secondLength, secondKey, salt)
  return table
}

// Each entry is followed by a character holding the length of the next entry; the first length is given.
private fun decodeRuns(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int, salt: IntArray): Int {
  // Position starts at -1 because every pass first steps over one character. On the first pass
  // this lands on index 0. On later passes it skips the length character. For example, with a
  // first length of 3, the first entry is read from indices 0 to 2, its length character sits at
  // 3, and the next entry starts at 4.
  var count = start
  var length = firstLength
  var position = -1
  while (true) {
    position++
    val chars = data.substring(position, position + length).toCharArray()
    for (j in chars.indices) {
      // Each character is XORed with the key XORed with a salt value. The salt repeats every seven
      // characters.
      chars[j] = (chars[j].code xor (key xor salt[j % 7])).toChar()
    }
    table[count++] = String(chars).intern()
    position += length
    // Decoding stops once the position reaches the end of the data, and the count of entries
    // written is returned.
    if (position >= data.length) {
      return count
    }
    length = data[position].code
  }
}

private fun decryptString(encoded: Array<String?>, decoded: Array<String?>, offsets: IntArray, mask: Int,
                          index: Int, seed: Int, key: Int): String {
  // The slot is the index XORed with the key and the mask, keeping the low 16 bits. For example,
  // index 5, key 3 and mask 0 give slot 6. The slot must fall inside the table.
  val slot = (index xor key xor mask) and 0xffff
  if (decoded[slot] == null) {
    val chars = encoded[slot]!!.toCharArray()
    // The low byte of the entry's first character picks the offset.
    val offset = offsets[chars[0].code and 0xff]
    val mixed = seed xor key
    // The low byte of seed XOR key starts the key for even positions, and the next byte starts the
    // key for odd positions. Each has the offset subtracted and is wrapped into 0 to 255. For
    // example, a byte of 10 with an offset of 30 gives -20, which becomes 236.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // After each character is decoded, the key for its parity is rotated right by 3 within 8
        // bits and XORed with the decoded character. Each key therefore depends on the text
        // decoded so far. For example, a key of 1 rotates to 32, and XORing it with 'A' (65) gives
        // 97.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // The decoded text is cached, so later calls with the same slot skip decoding.
    decoded[slot] = String(chars).intern()
  }
  return decoded[slot]!!
}

// Writes the host's log folder and each client's logs into the archive [target].
private fun zipLogs(project: Project?, target: File, userLogs: List<Triple<File?, String, String?>>) {
  // use closes the archive even when adding a file fails. The host's log folder is written first,
  // then each client's logs.
  Compressor.Zip(target).use { compressor ->
    compressor.addDirectory(File(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(), compressor)
  }
}
