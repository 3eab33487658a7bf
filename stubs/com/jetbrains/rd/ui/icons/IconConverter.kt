// Stand-in for the platform's conversion of a Swing icon to its protocol model.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon

fun Icon.toModel(): IconModel? = IconModel(toString())
