/*
 * Holds a host and one rearrange request so the host's rearrangement can run later as a suspending
 * call.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal class RearrangeActionsLambda(private val host: BackendAsyncActionHost, private val request: AsyncActionRearrangeRequest) {
    /**
     * Returns the host's expand response as it is.
     */
    suspend operator fun invoke(): AsyncActionGroupExpandResponse {
        return host.rearrangeActions(request)
    }
}
