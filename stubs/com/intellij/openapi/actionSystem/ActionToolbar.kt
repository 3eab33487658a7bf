// Stand-in for the host platform's ActionToolbar: a toolbar of actions.
package com.intellij.openapi.actionSystem

interface ActionToolbar
