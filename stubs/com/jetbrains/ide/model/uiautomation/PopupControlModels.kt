// Stand-in for the generated control models popups use (com.jetbrains.ide.model.uiautomation): ids and results.
package com.jetbrains.ide.model.uiautomation

/** The id by which the client finds a control it shows. */
data class UIElementId(val id: String)

enum class DialogResult { OK, CANCEL, CLOSE }
