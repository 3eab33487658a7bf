// Stand-in for the transport library's transport kinds: the in-process stand-in has one.
package com.intellij.platform.split.connection

enum class TransportType { IN_PROCESS }
