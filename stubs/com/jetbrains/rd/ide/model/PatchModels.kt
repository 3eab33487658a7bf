// Stand-in for the generated protocol models of patches, editor state and undo sent between backend and client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

/** One batch of changes for a client. */
data class RdPatch(val items: List<RdPatchItem>)

abstract class RdPatchItem
data class RdDocumentTextItem(val documentId: RdDocumentId, val text: String) : RdPatchItem()
data class RdCaretItem(val textControlId: TextControlId, val offset: Int) : RdPatchItem()
data class RdStackSizeItem(val fileId: RdFileId?, val undoStackSize: Int, val redoStackSize: Int) : RdPatchItem()
data class RdCmdItem(val descriptor: RdPatchCmdDescriptorBase) : RdPatchItem()

abstract class RdPatchCmdDescriptorBase { abstract val projectId: RdProjectId }
data class RdPatchCmdDescriptorStart(val name: String, val groupId: RdCmdGroupId?, override val projectId: RdProjectId) : RdPatchCmdDescriptorBase()
data class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, override val projectId: RdProjectId) : RdPatchCmdDescriptorBase()
data class RdPatchCmdDescriptorFinish(override val projectId: RdProjectId) : RdPatchCmdDescriptorBase()
data class RdPatchUndoableActionUpdate(val type: String, val fileIds: List<RdFileId>?, val isGlobal: Boolean, override val projectId: RdProjectId) : RdPatchCmdDescriptorBase()

abstract class RdCmdGroupId
class RdTrnspGroupId : RdCmdGroupId()
class RdEdtGroupId : RdCmdGroupId()
class RdDelGroupId : RdCmdGroupId()
data class RdStringGroupId(val id: String) : RdCmdGroupId()
data class RdIntGroupId(val id: Int) : RdCmdGroupId()
data class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()
data class RdUndoGroupId(val textControlId: TextControlId?, val isUndo: Boolean) : RdCmdGroupId()

/** A client's undo request for one project; stack sizes are for a `null` file id first, then for [RdUndoRedoRequest.fileIds]. */
sealed class RdAbstractUndoRequest { abstract val projectId: RdProjectId }
data class RdUndoRedoRequest(
  override val projectId: RdProjectId, val isUndo: Boolean, val fileEditorId: Int?, val fileIds: List<RdFileId>,
  val undoStackSizes: List<Int>, val redoStackSizes: List<Int>,
) : RdAbstractUndoRequest()
data class RdUndoFlushRequest(override val projectId: RdProjectId) : RdAbstractUndoRequest()

/** A client's editors: the ids bound to it, its request for their state, the patches and markup sent to it. */
class EditorsModel {
  val editors = ViewableList<TextControlId>()
  val getEditorStates = RdCall<List<TextControlId>, RdPatch>()
  val patches = Signal<RdPatch>()
  val markup = Signal<RdMarkup>()
  val undoRequest = RdCall<RdAbstractUndoRequest, RdPatch>()
}

val IProtocol.editorsModel: EditorsModel get() = getOrCreateExtension(EditorsModel::class) { EditorsModel() }
