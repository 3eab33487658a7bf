// Stand-in for the generated protocol model's document id: a client's handle for a document bound to it.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val id: Int)
