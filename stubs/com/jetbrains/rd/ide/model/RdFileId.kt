// Stand-in for the generated protocol model's file id: a client's handle for a file bound to it.
package com.jetbrains.rd.ide.model

data class RdFileId(val id: Int)
