// Stand-in for the client's diagnostics: when the backend asks for the client's logs, it sends [logs] if set.
package com.jetbrains.rd.frontend

import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.fileTransmissionModel
import java.util.UUID

class DiagnosticsFrontend(frontend: Frontend) {
  @Volatile var logs: ByteArray? = null

  init {
    val files = frontend.protocol.fileTransmissionModel
    frontend.protocol.diagnosticsModel.getClientLogs.set { _: Unit ->
      logs?.let { content -> LogFileData("client-logs.zip", UUID.randomUUID()).also { files.toBackend[it.uuid] = content } }
    }
  }
}
