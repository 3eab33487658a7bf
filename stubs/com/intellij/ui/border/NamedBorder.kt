// Stand-in for the host platform's NamedBorder: a border known by name.
package com.intellij.ui.border

import javax.swing.border.Border

class NamedBorder(val name: String, border: Border) : Border by border
