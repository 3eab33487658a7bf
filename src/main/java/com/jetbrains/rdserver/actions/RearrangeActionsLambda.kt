package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal class RearrangeActionsLambda internal constructor(private val host: BackendAsyncActionHost, private val request: AsyncActionRearrangeRequest) {
    public suspend operator fun invoke(): AsyncActionGroupExpandResponse {
        return host.rearrangeActions(request);
    }
}
