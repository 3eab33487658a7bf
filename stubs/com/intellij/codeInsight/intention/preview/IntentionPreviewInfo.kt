// Stand-in for the host platform's IntentionPreviewInfo: what an intention would do, as HTML or as a text diff.
package com.intellij.codeInsight.intention.preview

interface IntentionPreviewInfo {
  class Html(val content: String) : IntentionPreviewInfo
  class CustomDiff(val originalText: String, val modifiedText: String) : IntentionPreviewInfo

  companion object {
    @JvmField val EMPTY: IntentionPreviewInfo = object : IntentionPreviewInfo {}
  }
}
