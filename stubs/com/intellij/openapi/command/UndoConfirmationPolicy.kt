// Stand-in for the host platform's UndoConfirmationPolicy: whether undoing a command asks first.
package com.intellij.openapi.command

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }
