/*
 * Callback for code that needs a popup's client model once that popup has been shown.
 */
package com.jetbrains.rdserver.ui.popup

import com.jetbrains.rd.ide.model.BeAbstractPopup

/** Told when a popup that is also shown by the platform has been shown to the client as [model]. */
interface BackendBePopupReflectionHandler {
  fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)
}
