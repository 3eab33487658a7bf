// Stand-in for the generated icon model: an icon the client draws, by id.
package com.jetbrains.rd.ide.model

class IconModel(val id: String)
