// Stand-in for the host platform's PsiFile: the parsed view of a document in a project.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class PsiFile(val project: Project, val document: Document)
