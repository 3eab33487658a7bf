/*
 * Pulls a client's log archive, named by the request's uuid, over the session's protocol into a
 * zip temp file and returns that file.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.fileTransmission.FileTransmissionService
import com.jetbrains.rdserver.core.getProtocol
import java.io.File

/** The file transfer over the client's protocol. */
fun ClientAppSession.getFileTransmissionService(): FileTransmissionService = FileTransmissionService(getProtocol().fileTransmissionModel)

/** Receives the log archive the client sends for [request] into a temp file named after the client. */
internal suspend fun getLogsFromClientStep(request: LogFileData, clientDescription: String, session: ClientAppSession): File {
  val content = session.getFileTransmissionService().receiveFile(request.uuid)
  // The file is deleted on exit (third argument), and the description is sanitized because it
  // becomes the file name's prefix.
  return FileUtil.createTempFile(FileUtil.sanitizeFileName(clientDescription), ".zip", true).apply { writeBytes(content) }
}
