// Stand-in for the host's placeholder action that does nothing.
package com.intellij.openapi.actionSystem

class EmptyAction : AnAction()
