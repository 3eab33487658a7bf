// Stand-in for the host platform's ComponentPopupBuilder: builds a popup around a component.
package com.intellij.openapi.ui.popup

interface ComponentPopupBuilder {
  fun setTitle(title: String?): ComponentPopupBuilder
  fun createPopup(): JBPopup
}
