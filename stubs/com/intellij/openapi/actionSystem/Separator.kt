// Stand-in for the host's separator action.
package com.intellij.openapi.actionSystem

class Separator : AnAction()
