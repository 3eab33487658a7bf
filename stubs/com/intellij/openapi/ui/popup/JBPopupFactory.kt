// Stand-in for the host platform's JBPopupFactory: the popup factory of the client the current code works for.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.currentSession
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

abstract class JBPopupFactory {
  abstract fun guessBestPopupLocation(dataContext: DataContext): RelativePoint
  abstract fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder
  abstract fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T>
  abstract fun createBalloonBuilder(content: JComponent): BalloonBuilder

  companion object {
    @JvmStatic fun getInstance(): JBPopupFactory =
      ApplicationManager.getApplication().currentSession.getService(JBPopupFactory::class.java)
  }
}
