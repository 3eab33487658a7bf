/*
 * Binds a host and one update request so the host's group expansion can run later as a suspending
 * call.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class ExpandGroupLambda(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {
    /**
     * Takes no arguments; each call sends the same request.
     */
    suspend operator fun invoke(): AsyncActionGroupExpandResponse {
        return host.expandGroup(request)
    }
}
