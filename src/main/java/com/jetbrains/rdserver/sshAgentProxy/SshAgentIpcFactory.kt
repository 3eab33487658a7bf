/*
 * exists lets a caller test a key, such as a reused one, before create.
 */
package com.jetbrains.rdserver.sshAgentProxy

/** Names and makes agent endpoints of one kind. */
interface SshAgentIpcFactory {
  /** Whether an endpoint with this key is already there. */
  fun exists(key: String): Boolean

  fun generateKey(): String

  fun create(key: String): SshAgentIpc
}
