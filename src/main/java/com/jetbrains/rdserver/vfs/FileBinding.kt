/*
 * Gives each virtual file a numeric id per client and, the first time a file is bound in a project
 * session, pushes every custom-data provider's serialized value for it to that client. The id map
 * is user data on the app session and the sent-file set is user data on each project session, both
 * created lazily under a lock on their holder and then locked themselves for every read and
 * update.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.jetbrains.rd.ide.model.RdFileId

private val FILE_IDS = Key.create<MutableMap<VirtualFile, RdFileId>>("rdserver.vfs.fileIds")
private val SENT_FILES = Key.create<MutableSet<VirtualFile>>("rdserver.vfs.sentFiles")

/**
 * Locking the holder around the get-or-create makes two racing first callers share one instance
 * instead of each storing its own.
 */
private fun <T : Any> UserDataHolder.slot(key: Key<T>, create: () -> T): T =
  synchronized(this) { getUserData(key) ?: create().also { putUserData(key, it) } }

/**
 * Binds the file to the client of [session], giving its id there: the same id for the same file and client.
 * The first time it is bound in a project session (bound through an app session: in each of its project sessions),
 * each custom-data provider's data for it is sent to the client.
 */
fun VirtualFile.bind(session: ClientSession): RdFileId {
  // Ids live on the app session, so a file keeps one id across all of a client's projects; a
  // session that is neither kind fails this cast.
  val appSession = (session as? ClientProjectSession)?.appSession ?: session as ClientAppSession
  val ids = appSession.slot(FILE_IDS) { HashMap() }
  // Ids count up from 1 in binding order: the third new file bound gets RdFileId(3), and a file
  // already bound gets its old id back.
  val id = synchronized(ids) { ids.getOrPut(this) { RdFileId(ids.size + 1) } }
  val projectSessions = (session as? ClientProjectSession)?.let(::listOf) ?: appSession.projectSessions
  for (projectSession in projectSessions) {
    // add returns true only for a file not yet in the set, so extra data goes once per file and
    // project session.
    if (projectSession.slot(SENT_FILES) { HashSet() }.let { synchronized(it) { it.add(this) } }) sendExtraData(projectSession, this, id)
  }
  return id
}

private fun sendExtraData(session: ClientProjectSession, file: VirtualFile, id: RdFileId) {
  for (ext in VirtualFileCustomDataProvider.EP_NAME.extensionList) {
    // A provider with no value for the file sends nothing.
    val json = ext.serialized(session, file) ?: continue
    SendFileExtraData(session, ext, id, json).send()
  }
}

private fun <T : Any> VirtualFileCustomDataProvider<T>.serialized(session: ClientProjectSession, file: VirtualFile): String? =
  getValue(session.project, file)?.let(::serializeValue)
