// Stand-in for the generated protocol model's id of a text control (an editor) on a client.
package com.jetbrains.rd.ide.model

data class TextControlId(val documentId: RdDocumentId, val editorId: Int)
