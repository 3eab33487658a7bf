// Stand-in for the generated control size models: a size a control asks for.
package com.jetbrains.ide.model.uiautomation

open class BeControlSize

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()
