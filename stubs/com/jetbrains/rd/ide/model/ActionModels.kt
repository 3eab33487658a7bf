// Stand-in for the generated async action models: the client's requests to update, list, expand and
// rearrange backend actions, hanging off the client's protocol.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class PresentationModel(val text: String?, val description: String?, val enabled: Boolean, val visible: Boolean)
enum class ActionKind { Action, Group, Separator }
class ActionRegistrationModel(val id: String, val kind: ActionKind, val text: String?)
class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)
class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

/** [groupIds]: the groups a composite [actionId] stands for, if it stands for several. */
class AsyncActionUpdateRequest(val actionId: String, val place: String, val groupIds: List<String> = emptyList())
class AsyncActionRearrangeRequest(val groupId: String, val place: String, val childIds: List<String>)
class AsyncActionGroupExpandResponse(val presentations: List<ActionIdAndPresentationModel>,
                                     val children: List<GroupIdAndChildrenModel>,
                                     val inlineActionsChildren: List<GroupIdAndChildrenModel>)

class AsyncActionModel {
  val updateAction = RdCall<AsyncActionUpdateRequest, PresentationModel>()
  val getChildren = RdCall<AsyncActionUpdateRequest, List<ActionRegistrationModel>>()
  val expandGroup = RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse>()
  val rearrangeActions = RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse>()
}

val IProtocol.asyncActionModel: AsyncActionModel get() = getOrCreateExtension(AsyncActionModel::class) { AsyncActionModel() }
