/*
 * Checks a forwarded port against the ports already forwarded and returns null when it may be
 * forwarded, or a PortForwardingResult that gives the reason when it may not. validatePort picks a
 * path from the configuration kind. Global and per-client direct ports go through the backend
 * checks, per-client reversed ports go through the frontend checks, and exposed ports get only the
 * range check. The direct and reversed paths run the range check, then the duplicate check, then
 * the cycle check, and stop at the first failure. The object keeps no state apart from its logger.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {
  private val logger: Logger = logger<ForwardedPortValidator>()

  /**
   * Any configuration kind that no branch matches makes error() throw an IllegalStateException
   * instead of returning a result.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    val configuration = port.configuration

    val result = when {
      configuration.isGlobalForwardedPort() || configuration.isPerClientDirectForwardedPort() -> validateDirectPort(ports, port)
      configuration.isPerClientReversedForwardedPort() -> validateReversePort(ports, port)
      configuration.isExposedPort() -> validateExposedPort(port)
      else -> error("Unexpected configuration type: ${configuration::class.simpleName}")
    }

    // The lambda form builds the message only when debug logging is enabled.
    logger.debug { "Handled validation result: $result" }
    return result
  }

  /**
   * Returns null for a number inside PortForwardingConfiguration.validPortsRange; otherwise
   * returns PortOutOfValidRange, which carries both the number and the range.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? =
    if (portNumber in PortForwardingConfiguration.validPortsRange) null
    else PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)

  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    // require throws IllegalArgumentException for any other kind; the dispatch in validatePort
    // only calls this for direct kinds.
    require(forwardedPort.configuration.isGlobalForwardedPort() || forwardedPort.configuration.isPerClientDirectForwardedPort()) {"Port configuration doesn't contain necessary info about direct forwarding type: ${forwardedPort.configuration.javaClass.simpleName}"}
    val targetPortNumber = forwardedPort.targetPortNumber
    // The let block returns the range failure from the whole function, so no later check runs on
    // an out-of-range number.
    validatePortInRange(targetPortNumber)?.let { return it } // Out of range port

    // If backend contains forwarded port with such targetPortNumber - it is already forwarded.
    val isAlreadyForwarded = ForwardedPortsFilter.filterBackendForwardedPorts(ports, targetPortNumber).isNotEmpty()
    if (isAlreadyForwarded) return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)

    // This runs after the duplicate check, so a port that is both duplicated and cyclic is
    // reported as PortAlreadyForwarded.
    if (isBackendCyclicForwarding(ports, targetPortNumber)) return PortForwardingResult.CyclicForwardingError(targetPortNumber)

    return null
  }

  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isPerClientReversedForwardedPort()) { "Port configuration doesn't contain necessary info about reversed forwarding type: ${forwardedPort.configuration.javaClass.simpleName}" }
    val targetPortNumber = forwardedPort.targetPortNumber

    validatePortInRange(targetPortNumber)?.let { return it }

    // This mirrors validateDirectPort but searches the frontend forwarded ports instead of the
    // backend ones.
    val isAlreadyForwarded = ForwardedPortsFilter.filterFrontendForwardedPorts(ports, targetPortNumber).isNotEmpty()
    if (isAlreadyForwarded) return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)

    if (isFrontendCyclicForwarding(ports, targetPortNumber)) return PortForwardingResult.CyclicForwardingError(targetPortNumber)

    return null
  }

  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    /*
    * No extra validations for an already existing tunnelled port, only the range check.
    * */
    require(forwardedPort.configuration.isExposedPort()) { "Port configuration doesn't contain necessary info about exposed port type: ${forwardedPort.configuration::class.simpleName}" }
    // The result here is only the range check, either null or PortOutOfValidRange.
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  /**
   * True when either the backend or the frontend cycle check finds a matching pair for portNumber.
   */
  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean =
    isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)

  /**
   * Checks whether forwarding [portNumber] will create one of the cycles:
   * 1) [A -> portNumber] and [B <- portNumber]
   * 2) [A -> portNumber] and [portNumber <- B]
   * */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    // Direct ports whose target is portNumber; with none there can be no cycle, so the reversed
    // lookup is skipped.
    val directPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.DIRECT, portNumber)
    if (directPorts.isEmpty()) return false
    val reversePorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.REVERSED, portNumber)// TODO: backend or frontend?
    // none() on a collection with no predicate is true exactly when it is empty, so it works the
    // same as isEmpty above.
    if (reversePorts.none()) return false

    // forEach is inline, so return true leaves isBackendCyclicForwarding as soon as the first
    // cyclic pair is found; every direct and reversed pair is tried.
    directPorts.forEach { direct ->
      reversePorts.forEach { reverse ->
        if (isPortsCauseCyclicForwarding(direct, reverse)) return true
      }
    }
    return false
  }

  /**
   * Checks whether forwarding [portNumber] will create one of the cycles:
   * 1) [A -> B] and [portNumber <- B]
   * 2) [B -> A] and [portNumber <- B]
   * */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    // Here the filters swap roles: direct ports are matched by counterpart number and reversed
    // ports by target number.
    val directPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.DIRECT, portNumber)
    if (directPorts.isEmpty()) return false
    val reversePorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.REVERSED, portNumber)
    if (reversePorts.none()) return false

    // Works the same as the backend loop, stopping at the first pair that
    // isPortsCauseCyclicForwarding accepts.
    directPorts.forEach { direct ->
      reversePorts.forEach { reverse ->
        if (isPortsCauseCyclicForwarding(direct, reverse)) return true
      }
    }
    return false
  }

  /**
   * Both numbers must match. For example, direct (target 3000, counterpart 4000) and reversed
   * (target 3000, counterpart 4000) give true, while a reversed counterpart of 4001 gives false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean =
    directPort.targetPortNumber == reversePort.targetPortNumber && directPort.counterpartPortNumber == reversePort.counterpartPortNumber
}
