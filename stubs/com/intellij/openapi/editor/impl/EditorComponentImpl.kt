// Stand-in for the host platform's EditorComponentImpl: the Swing component an editor paints into.
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

class EditorComponentImpl(val editor: EditorImpl) : JComponent()
