/*
 * Restricts which mod commands a guest client of a remote session may run, and leaves other
 * clients' commands to the inherited executor unchanged. The interactive and batch entry points
 * both first decide whether the calling client is a guest, then walk the command tree. If any node
 * is disallowed, the inherited executor receives a shared error command instead. Interactive mode
 * also gates the conflict and option dialogs on a registry flag. The companion holds a string
 * table, filled once when the class loads and decoded lazily per entry, which supplies the message
 * key and the registry key.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

internal class RemoteModCommandExecutor : ModCommandExecutorImpl() {

    /**
     * Built once per executor instance and substituted for any rejected command, so a guest gets
     * the bundle's error message instead of the command's effect.
     */
    private val commandIsNotAvailable: ModCommand = ModCommand.error(SplitBackendBundle.message(decode(-536184422, 536204839, 46247671643175L.toInt())))

    override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
        // Only guests are filtered; when isGuest returns false the command runs as given. Passing
        // the editor makes the check use the client that owns that editor.
        if (isGuest(editor) && !isAvailableForInteractive(command)) {
            // The whole command is replaced, not just the rejected parts: a composite with one
            // disallowed child runs as the error alone.
            super.executeInteractively(context, commandIsNotAvailable, editor)
            return
        }

        super.executeInteractively(context, command, editor)
    }

    private fun isAvailableForInteractive(command: ModCommand): Boolean {
        // The when has no else branch, so it must cover every ModCommand subtype, and a new
        // subtype will not compile here until it is classified.
        return when (command) {
            is ModCompositeCommand -> {
                // Every nested command must pass, recursively; an empty composite passes because
                // all over no elements is true.
                command.commands().all { isAvailableForInteractive(it) }
            }
            is ModUpdateSystemOptions -> false
            is ModShowConflicts,
            is ModEditOptions -> {
                // Dialog-based commands depend on a registry flag read at call time, so changing
                // the flag changes the result on the next call.
                canShowDialog
            }
            is ModChooseAction,
            is ModCopyToClipboard,
            is ModOpenUrl,
            is ModCreateFile,
            is ModDeleteFile,
            is ModMoveFile,
            is ModDisplayMessage,
            is ModHighlight,
            is ModNavigate,
            is ModNothing,
            is ModStartRename,
            is ModStartTemplate,
            is ModUpdateFileText,
            is ModUpdateReferences -> true
        }
    }

    /**
     * Batch mode has no editor, so the guest check falls back to the current client id.
     */
    override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
        if (isGuest() && !isAvailableForBatch(command)) {
            return super.executeInBatch(context, commandIsNotAvailable)
        }

        return super.executeInBatch(context, command)
    }

    /**
     * Differs from the interactive check only in that ModShowConflicts and ModEditOptions are
     * always allowed here; ModUpdateSystemOptions is rejected in both.
     */
    private fun isAvailableForBatch(command: ModCommand): Boolean {
        return when (command) {
            is ModCompositeCommand -> {
                command.commands().all { isAvailableForBatch(it) }
            }
            is ModUpdateSystemOptions -> false
            is ModShowConflicts,
            is ModChooseAction,
            is ModCopyToClipboard,
            is ModOpenUrl,
            is ModCreateFile,
            is ModDeleteFile,
            is ModMoveFile,
            is ModDisplayMessage,
            is ModHighlight,
            is ModNavigate,
            is ModNothing,
            is ModStartRename,
            is ModStartTemplate,
            is ModUpdateFileText,
            is ModEditOptions,
            is ModUpdateReferences -> true
        }
    }

    /**
     * Example: an editor mapped to a guest client yields true even while the current client is the
     * host; an editor with no recorded client falls back to ClientId.current.
     */
    private fun isGuest(editor: Editor? = null): Boolean {
        val clientId = if (editor != null)
            ClientEditorManager.getClientId(editor) ?: ClientId.current
        else
            ClientId.current

        // A missing app session counts as not a guest, so the command is executed unchanged.
        return ClientSessionsManager.getAppSession(clientId)?.isGuest ?: false
    }

    /**
     * A getter, not a stored value, so every check queries the registry anew.
     */
    private val canShowDialog: Boolean get() = Registry.`is`(decode(-718319336, 718320211, 7077387768999L.toInt()))

    private companion object {
        // Character j of a chunk is unmasked with entry j % 7 combined with the blob key.
        private val CHUNK_MASKS = intArrayOf(95, 79, 19, 59, 98, 8, 21)

        // Indexed by the low byte of an entry's first character, giving the offset that decode
        // subtracts from its starting stream values.
        private val SHIFTS = intArrayOf(
            92, 116, 243, 3, 183, 111, 238, 180, 194, 108,
            43, 206, 61, 94, 41, 68, 188, 228, 69, 141,
            74, 44, 148, 9, 71, 157, 136, 253, 150, 8,
            107, 218, 125, 210, 26, 211, 34, 82, 135, 137,
            143, 33, 149, 98, 4, 245, 37, 67, 25, 121,
            177, 241, 81, 63, 106, 163, 181, 230, 240, 0,
            5, 255, 142, 202, 76, 73, 50, 168, 179, 59,
            84, 86, 186, 35, 15, 20, 60, 215, 178, 247,
            152, 232, 220, 14, 97, 170, 85, 213, 219, 160,
            196, 226, 162, 24, 133, 131, 166, 192, 101, 156,
            130, 56, 193, 204, 118, 36, 217, 254, 18, 146,
            134, 198, 51, 124, 114, 169, 102, 99, 38, 145,
            122, 40, 103, 144, 100, 13, 17, 64, 72, 55,
            182, 123, 104, 176, 129, 167, 11, 47, 161, 205,
            189, 173, 195, 80, 127, 207, 79, 88, 70, 231,
            222, 110, 115, 242, 96, 250, 155, 119, 53, 199,
            165, 12, 175, 246, 128, 252, 209, 190, 117, 42,
            83, 151, 87, 54, 185, 225, 91, 251, 112, 172,
            214, 147, 27, 57, 171, 153, 49, 39, 140, 184,
            227, 138, 7, 223, 239, 221, 109, 21, 244, 248,
            235, 237, 6, 126, 28, 249, 120, 212, 197, 78,
            164, 46, 65, 158, 203, 132, 89, 224, 32, 16,
            200, 174, 105, 52, 2, 234, 236, 29, 66, 154,
            1, 19, 10, 62, 187, 159, 90, 45, 48, 201,
            191, 229, 208, 22, 95, 58, 30, 93, 113, 31,
            139, 77, 75, 216, 233, 23
        )

        // Raw entries are filled once by init; decodedStrings caches their decoded form slot by
        // slot, and both arrays hold 11 entries.
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Each blob holds length-prefixed chunks, unmasked with the blob's key
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 26
            var key = 105
            // The first chunk's length is preset; after each chunk pos lands on a length
            // character, which the increment at the loop head then skips.
            var pos = -1
            var secondBlob = false
            while (true) {
                pos++
                val chars = blob.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each character is xored with key xor mask; with key 105 and mask 95 the
                    // applied value is 54.
                    chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                // Interning makes equal strings share one instance.
                strings[count++] = String(chars).intern()
                pos += chunkLength
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                // When the first blob is exhausted the loop switches once to the second blob, with
                // its own preset chunk length and key, and stops when that blob is exhausted too.
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 19
                key = 93
                pos = -1
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Decodes an entry of the string table once and caches it
        private fun decode(index: Int, seed: Int, key: Int): String {
            // Index, key and a fixed constant are xored and masked to 16 bits to pick the slot,
            // which must fall within the 11 entries.
            val slot = (index xor key xor 0x45bd) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low and high bytes of seed xor key, each reduced by the shift modulo 256,
                // start the even and odd streams; a low byte of 10 with a shift of 20 gives -10,
                // which wraps to 246.
                var even = (mixed and 0xff) - shift
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions keep separate running keys. After each character the key
                // is rotated right by 3 within 8 bits and xored with the character just decoded,
                // so each output depends on all earlier ones of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Cached so later calls for the same slot return the stored instance without
                // decoding again.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
