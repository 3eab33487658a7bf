// Stand-in for the host platform's DocumentMarkupModel: one markup model per document and project.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

object DocumentMarkupModel {
  private val MODELS = Key.create<ConcurrentHashMap<Project, MarkupModel>>("DocumentMarkupModel")

  @JvmStatic fun forDocument(document: Document, project: Project, create: Boolean): MarkupModel? {
    val models = synchronized(document) {
      document.getUserData(MODELS) ?: ConcurrentHashMap<Project, MarkupModel>().also { document.putUserData(MODELS, it) }
    }
    return if (create) models.getOrPut(project) { MarkupModel() } else models[project]
  }
}
