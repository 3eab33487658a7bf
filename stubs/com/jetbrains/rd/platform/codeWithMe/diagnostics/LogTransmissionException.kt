// Stand-in for the platform's error of a failed log transfer.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

class LogTransmissionException(message: String) : Exception(message)
