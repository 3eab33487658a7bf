// Stand-in for the generated protocol model's project id: how backend and client name an open project.
package com.jetbrains.rd.ide.model

data class RdProjectId(val value: String)
