// Stand-in for the host platform's LightweightWindowEvent: which popup or balloon, closed with OK or not.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent private constructor(val popup: JBPopup?, val balloon: Balloon?, val isOk: Boolean) {
  constructor(popup: JBPopup) : this(popup, null, false)
  constructor(popup: JBPopup, isOk: Boolean) : this(popup, null, isOk)
  constructor(balloon: Balloon) : this(null, balloon, false)
  constructor(balloon: Balloon, isOk: Boolean) : this(null, balloon, isOk)
}
