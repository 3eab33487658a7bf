// Stand-in for the generated file transmission models: the files each side sends the other, by request id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.UUID

class FileTransmissionRequest(val name: String, val uuid: UUID)

class FileTransmissionModel {
  val toFrontend = ViewableMap<UUID, ByteArray>()
  val toBackend = ViewableMap<UUID, ByteArray>()
}

val IProtocol.fileTransmissionModel: FileTransmissionModel get() = getOrCreateExtension(FileTransmissionModel::class) { FileTransmissionModel() }
