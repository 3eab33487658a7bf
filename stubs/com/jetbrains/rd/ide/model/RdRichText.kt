// Stand-in for the generated rich-text model: runs of text with an optional colour (RGB).
package com.jetbrains.rd.ide.model

data class RdTextRun(val text: String, val foreground: Int? = null)

data class RdRichText(val runs: List<RdTextRun>)
