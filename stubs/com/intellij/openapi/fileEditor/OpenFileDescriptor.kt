// Stand-in for the host platform's OpenFileDescriptor: a position in a file to open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int = -1, val column: Int = -1) : Navigatable
