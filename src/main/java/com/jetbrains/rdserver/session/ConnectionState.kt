package com.jetbrains.rdserver.session

/** The outcome of confirming a connecting client. */
enum class ConnectionState { ACCEPTED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
