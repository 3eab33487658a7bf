package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdTextRun
import java.awt.Color

/** This text as the client's rich text, in [foreground] if given. */
fun String.toRichText(foreground: Color?): RdRichText = RdRichText(listOf(RdTextRun(this, foreground?.rgb)))

/** This text as the client's attributed text, in the default colours. */
fun String.toRichAttributedText(): RdRichText = toRichText(null)
