package com.jetbrains.rdserver.connection

/** A value sent over a transport. */
internal interface TransportMessage
