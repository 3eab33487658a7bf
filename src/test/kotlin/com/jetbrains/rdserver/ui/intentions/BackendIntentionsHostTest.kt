/*
 * Checks that the client's showIntentions call answers null both for an editor with no intentions
 * at its caret and for an id that names no editor.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.ide.model.popups.intentionsModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BackendIntentionsHostTest {
  @Test
  fun `alt enter opens no menu without intentions at the caret or for an unknown editor`() {
    val project = ProjectManager.openProject(Files.createTempDirectory("intentions"))
    val client = connectClient(project, "guest-intentions")
    try {
      // The editor is created under the client's ClientId, so it belongs to that client and gets a
      // textControlId.
      val editor = ClientId.withClientId(client.session.clientId) { EditorFactory.getInstance().createEditor(DocumentImpl("text"), project) }
      val id = editor.textControlId!!
      val showIntentions = client.frontend.solution.intentionsModel.showIntentions
      assertNull(showIntentions.sync(id))
      // Same document as before, but the id -1 matches no editor.
      assertNull(showIntentions.sync(TextControlId(id.documentId, -1)))
    }
    finally {
      client.disconnect()
      ProjectManager.closeProject(project)
    }
  }
}
