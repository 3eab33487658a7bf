// Stand-in for the platform's call helper: a suspending handler that runs for the client current when it was set.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.withContext

fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) {
  val clientId = ClientId.current
  setSuspend { lifetime, request -> withContext(clientId.asContextElement()) { handler(lifetime, request) } }
}
