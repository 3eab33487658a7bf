/*
 * Packages one provider's string payload for one file and delivers it to the client by firing a
 * signal on the session's protocol model. Nothing goes out until send() runs.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.jetbrains.codeWithMe.model.VirtualFileExtraDataHolder
import com.jetbrains.codeWithMe.model.virtualFilesExtrasModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.core.protocolModel

internal class SendFileExtraData(private val projectSession: ClientProjectSession,
                                private val ext: VirtualFileCustomDataProvider<*>,
                                private val fileId: RdFileId,
                                private val json: String) {
  // Pushes the provider's serialized data for the file to the client over the session's protocol
  fun send() {
    // The provider's id travels with the file id and json, so the payload carries which provider
    // produced it.
    projectSession.protocolModel.virtualFilesExtrasModel.sendExtraData.fire(VirtualFileExtraDataHolder(ext.id, fileId, json))
  }
}
