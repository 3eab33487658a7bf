// Stand-in for the host platform's NewItemSimplePopupPanel: the panel of a "new item" popup with its apply action.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.JPanel

class NewItemSimplePopupPanel : JPanel() {
  var applyAction: Consumer<InputEvent?> = Consumer {}
}
