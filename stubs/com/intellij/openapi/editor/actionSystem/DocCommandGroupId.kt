// Stand-in for the host platform's DocCommandGroupId: a command group tied to one document.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

class DocCommandGroupId(val document: Document)
