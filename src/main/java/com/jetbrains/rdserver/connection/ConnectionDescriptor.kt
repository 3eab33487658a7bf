package com.jetbrains.rdserver.connection

import com.intellij.openapi.client.ClientType

/** What a connecting client says of itself: its session, its name, its kind and the password it gives. */
class ConnectionDescriptor(val sessionId: String, val clientName: String, val type: ClientType, val password: String?)
