// Stand-in for the host platform's IdeaTitledBorder: a titled border with inner and outer insets.
package com.intellij.ui.border

import java.awt.Insets
import javax.swing.border.TitledBorder

class IdeaTitledBorder(title: String, val insideInsets: Insets, val outsideInsets: Insets) : TitledBorder(title)
