// Stand-in for the host platform's message dialogs: no window is shown; each dialog returns [Messages.answer],
// the button a test or run sets for the host's user.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
  const val YES = 0
  const val NO = 1

  @Volatile @JvmStatic var answer: Int = NO

  const val OK = 0
  const val CANCEL = 2

  @JvmStatic fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String,
                                    icon: Icon?): Int = answer
  @JvmStatic fun getWarningIcon(): Icon? = null
  @JvmStatic fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int = answer
}
