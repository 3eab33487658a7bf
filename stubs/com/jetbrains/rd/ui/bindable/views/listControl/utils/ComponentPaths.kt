// Stand-in for the platform's component tree helper: a component and its parents up to the root.
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import java.awt.Component

fun Component.pathToRoot(): Sequence<Component> = generateSequence(this) { it.parent }
