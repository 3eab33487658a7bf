// Stand-in for the control model traversal helpers (com.jetbrains.rd.ui.bedsl.extensions).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

/** This control and every control inside it, depth first. */
fun BeControl.descendants(): List<BeControl> = listOf(this) + childControls().flatMap { it.descendants() }

fun <T> BeControl.descendantsOfType(cls: Class<T>): List<T> = descendants().filterIsInstance(cls)
