// Stand-in for the host platform's mod commands: what an action wants done, as data the executor carries out.
package com.intellij.modcommand

sealed interface ModCommand {
  companion object {
    @JvmStatic fun error(message: String): ModCommand = ModDisplayMessage(message, ModDisplayMessage.MessageKind.ERROR)
    @JvmStatic fun nop(): ModCommand = ModNothing
  }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

class ModDisplayMessage(val messageText: String, val kind: MessageKind) : ModCommand {
  enum class MessageKind { INFORMATION, ERROR }
}

object ModNothing : ModCommand
/**
 * These commands carry no data in this stub, while the platform's name the file, elements or
 * options they act on.
 */
class ModUpdateSystemOptions : ModCommand
class ModShowConflicts : ModCommand
class ModEditOptions : ModCommand
class ModChooseAction : ModCommand
class ModCopyToClipboard(val content: String) : ModCommand
class ModOpenUrl(val url: String) : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText(val oldText: String, val newText: String) : ModCommand
class ModUpdateReferences : ModCommand
