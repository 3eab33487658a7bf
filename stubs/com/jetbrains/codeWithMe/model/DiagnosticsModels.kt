// Stand-in for the generated diagnostics models: the client asks for the backend's logs and the project's
// fingerprints, and the backend asks the client for its logs; a log answer names the file sent after it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

class LogFileData(val name: String, val uuid: UUID)
class FingerprintsData(val fingerprints: List<String>)

class DiagnosticsModel {
  val getBackendLogs = RdCall<RdProjectId?, LogFileData?>()
  val getFingerprints = RdCall<Unit, FingerprintsData>()
  val getClientLogs = RdCall<Unit, LogFileData?>()
}

val IProtocol.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class) { DiagnosticsModel() }
