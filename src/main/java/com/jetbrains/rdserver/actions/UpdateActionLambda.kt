/*
 * Captures a host and one update request so that invoking the object later yields the host's
 * presentation.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel

internal class UpdateActionLambda(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {
    /**
     * Each call forwards the same request to the host.
     */
    suspend operator fun invoke(): PresentationModel {
        return host.updateAction(request)
    }
}
