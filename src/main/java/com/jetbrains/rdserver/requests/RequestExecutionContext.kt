package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession

/** What a client request runs for. */
class RequestExecutionContext(val appSession: ClientAppSession)
