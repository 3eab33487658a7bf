// Stand-in for the generated protocol model carrying plug-ins' extra file data to the client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Signal

data class VirtualFileExtraDataHolder(val providerId: String, val fileId: RdFileId, val data: String)

class VirtualFilesExtrasModel {
  val sendExtraData = Signal<VirtualFileExtraDataHolder>()
}

val Solution.virtualFilesExtrasModel: VirtualFilesExtrasModel
  get() = getOrCreateExtension(VirtualFilesExtrasModel::class) { VirtualFilesExtrasModel() }
