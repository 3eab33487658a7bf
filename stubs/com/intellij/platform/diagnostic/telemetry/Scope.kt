// Stand-in for the host platform's telemetry scope: the name tracers are made for.
package com.intellij.platform.diagnostic.telemetry

class Scope(val name: String)
