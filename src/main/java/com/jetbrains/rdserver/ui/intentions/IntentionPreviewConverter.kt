package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo

/** The preview as the client shows it: HTML or a text diff; null for any other preview. */
internal fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewDiff(originalText, modifiedText)
  else -> null
}
