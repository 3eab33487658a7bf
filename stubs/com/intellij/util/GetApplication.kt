// Stand-in for the host platform's getApplication() helper (kept apart from the `application` property's file).
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
