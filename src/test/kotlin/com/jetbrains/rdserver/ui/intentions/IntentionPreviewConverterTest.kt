/*
 * Checks toRd: HTML and custom-diff previews convert to their model types with their text
 * unchanged, and the empty preview converts to null.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class IntentionPreviewConverterTest {
  @Test
  fun `html and diff previews reach the client, others do not`() {
    assertEquals("<b>x</b>", (IntentionPreviewInfo.Html("<b>x</b>").toRd() as RdIntentionPreviewHtml).html)
    // The diff keeps the original text first and the modified text second.
    val diff = IntentionPreviewInfo.CustomDiff("a", "b").toRd() as RdIntentionPreviewDiff
    assertEquals("a" to "b", diff.originalText to diff.modifiedText)
    assertNull(IntentionPreviewInfo.EMPTY.toRd())
  }
}
