// Stand-in for the host's tool window content: a component under a display name.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent?, var displayName: String?)
