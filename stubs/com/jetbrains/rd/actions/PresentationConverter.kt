// Stand-in for the platform's conversion of a presentation to its protocol model.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.PresentationModel

fun Presentation.toModel(action: AnAction): PresentationModel = PresentationModel(text, description, isEnabled, isVisible)
