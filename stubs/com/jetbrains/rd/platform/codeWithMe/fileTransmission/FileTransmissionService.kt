// Stand-in for the platform's file transfer over one client's protocol: files go to the client and come from it
// by request id.
package com.jetbrains.rd.platform.codeWithMe.fileTransmission

import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture

class FileTransmissionService(private val model: FileTransmissionModel) {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Void> =
    CompletableFuture.runAsync { model.toFrontend[request.uuid] = file.readBytes() }

  /** The content of the file the client sends under [uuid], once it has come. */
  suspend fun receiveFile(uuid: UUID): ByteArray {
    val received = CompletableDeferred<ByteArray>()
    val lifetime = LifetimeDefinition()
    try {
      model.toBackend.adviseAddRemove(lifetime) { kind, id, content -> if (kind == AddRemove.Add && id == uuid) received.complete(content) }
      return received.await()
    }
    finally {
      lifetime.terminate()
    }
  }
}
