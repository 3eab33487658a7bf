// Stand-in for the host's content manager event: the content concerned.
package com.intellij.ui.content

class ContentManagerEvent(val content: Content)
