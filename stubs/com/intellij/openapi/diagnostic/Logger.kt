// Stand-in for the host platform's Logger: writes to stderr; debug and trace only when enabled.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  var isDebugEnabled: Boolean = System.getProperty("rdserver.debug") != null
  /**
   * Trace follows the debug flag here, while the platform enables trace per category on its own.
   */
  val isTraceEnabled: Boolean get() = isDebugEnabled

  private fun log(level: String, message: String?, t: Throwable? = null) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }

  fun trace(message: String?) { if (isTraceEnabled) log("TRACE", message) }
  fun trace(t: Throwable) { if (isTraceEnabled) log("TRACE", t.message, t) }
  fun debug(message: String?) { if (isDebugEnabled) log("DEBUG", message) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
  fun info(message: String?) = log("INFO", message)
  fun info(message: String?, t: Throwable?) = log("INFO", message, t)
  fun warn(message: String?) = log("WARN", message)
  fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.message, t)
  fun error(message: String?) = log("ERROR", message)
  fun error(message: String?, t: Throwable?) = log("ERROR", message, t)
  fun error(t: Throwable) = log("ERROR", t.message, t)

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
fun fileLogger(): Logger = Logger.getInstance("file")

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }
fun Logger.debug(t: Throwable?, message: () -> String) { if (isDebugEnabled) debug(message(), t) }

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
