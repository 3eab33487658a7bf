// Stand-in for the host platform's ClientEditorManager: which client an editor belongs to.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.EditorImpl

class ClientEditorManager {
  companion object {
    @JvmStatic fun getClientId(editor: Editor): ClientId? = (editor as? EditorImpl)?.clientId
  }
}
