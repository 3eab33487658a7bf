/*
 * Pairs a host with one update request; invoking the object returns the host's child registrations
 * for it.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class GetChildrenLambda(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {
    /**
     * Suspends until the host's getChildren call returns its list.
     */
    suspend operator fun invoke(): List<ActionRegistrationModel> {
        return host.getChildren(request)
    }
}
