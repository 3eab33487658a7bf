// Stand-in for the platform's port-forwarding API: ports, their configurations, results and the manager service.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

/** How a port is forwarded: a URL exposure, or TCP forwarding for all clients or one client, in one direction. */
abstract class PortConfiguration {
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
  open class TcpForwarding(val type: PortDirectionType, val perClient: Boolean = false) : PortConfiguration()
}

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure
fun PortConfiguration.isGlobalForwardedPort(): Boolean = this is PortConfiguration.TcpForwarding && !perClient
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && perClient && type == PortDirectionType.DIRECT
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && perClient && type == PortDirectionType.REVERSED

@JvmName("isExposed") fun isExposedPort(configuration: PortConfiguration) = configuration.isExposedPort()
@JvmName("isGlobal") fun isGlobalForwardedPort(configuration: PortConfiguration) = configuration.isGlobalForwardedPort()
@JvmName("isPerClientReversed") fun isPerClientReversedForwardedPort(configuration: PortConfiguration) = configuration.isPerClientReversedForwardedPort()

data class PortPresentation(val name: String? = null)

/** A forwarded port: [targetPortNumber] is forwarded to [counterpartPortNumber] on the other side. */
interface ForwardedPort {
  val configuration: PortConfiguration
  val targetPortNumber: Int
  val counterpartPortNumber: Int?
  val labels: Set<String>
  val presentation: PortPresentation
  val isValid: Boolean
}

sealed class PortForwardingResult {
  data class Success(val port: ForwardedPort) : PortForwardingResult()
  sealed class Error(val message: String?) : PortForwardingResult()
  data class PortOutOfValidRange(val portNumber: Int, val range: IntRange) : Error("Port $portNumber is out of $range")
  data class PortAlreadyForwarded(val portNumber: Int) : Error("Port $portNumber is already forwarded")
  data class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port $portNumber makes a cycle")
  data class DeclinedByUsers(val portNumber: Int) : Error("Forwarding port $portNumber was declined")
}

class PortAlreadyForwardedException(message: String?, val port: ForwardedPort) : Exception(message)

/** The host's port-forwarding service. */
interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean

  @Deprecated("Please use tryCreatePort() method instead.")
  fun forwardPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort

  /** Creates a direct port, or a reversed one once the controlling client confirms it. */
  suspend fun tryCreatePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation,
                            labels: Set<String> = emptySet()): PortForwardingResult

  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
  fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}
