/*
 * Base for handlers tied to one ClientSession; each subclass supplies its ConfirmationManager
 * through getConnectionManager.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.client.ClientSession

internal abstract class BaseSessionHandler(val session: ClientSession) {

    protected abstract fun getConnectionManager(): ConfirmationManager

    companion object
}
