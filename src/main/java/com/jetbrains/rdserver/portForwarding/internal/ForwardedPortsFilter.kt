/*
 * Selects forwarded ports from a list by direction and by port number. A port counts as direct
 * when its configuration is global or per-client direct, and as reversed only when it is
 * per-client reversed. The public functions either branch on PortDirectionType or join two private
 * filters to answer which ports use a number on the backend or frontend side. Every result is a
 * new list in input order, so the caller's list is never changed.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

internal object ForwardedPortsFilter {
  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * The when has no else branch over the enum, so a new PortDirectionType constant would stop
   * this, and the ones at 37 and 47, from compiling until it is handled.
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    return when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }

  /**
   * filterTo copies the matches into a fresh ArrayList, so an empty or unmatched input gives a new
   * empty list rather than the input list.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()
    }
  }

  /**
   * Global ports never match here, even though they do match the direct filter.
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      it.configuration.isPerClientReversedForwardedPort()
    }
  }

  /*
   * Filter ports of the given direction by the targetPortNumber.
   */
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(portDirectionType: PortDirectionType, targetPortNumber: Int): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  /*
   * Filter ports of the given direction by the counterpartPortNumber.
   */
  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(portDirectionType: PortDirectionType, counterpartPortNumber: Int): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /*
   * Ports that use the given port number on the backend side:
   * direct ports by their target port and reversed ports by their counterpart port.
   */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    // The result holds the direct matches first, then the reversed ones. For example, with
    // portNumber 8080, a direct port with target 8080 and a reversed port with counterpart 8080
    // both appear, in that order.
    return filterDirectPortsByTargetPortNumber(portNumber) + filterReversePortsByCounterpartPortNumber(portNumber)
  }

  /*
   * Ports that use the given port number on the frontend side:
   * direct ports by their counterpart port and reversed ports by their target port.
   */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    // This mirrors the backend filter with the two port fields swapped for each direction.
    return filterDirectPortsByCounterpartPortNumber(portNumber) + filterReversePortsByTargetPortNumber(portNumber)
  }

  /**
   * Each wrapper takes the list as an ordinary parameter, which gives it the same JVM signature as
   * the extension function of the same name. The JvmName values avoid that clash, so Java callers
   * reach these wrappers as byTarget, byCounterpart, backend and frontend.
   */
  @JvmName("byTarget") fun filterForwardedPortsByTargetPortNumber(ports: List<ForwardedPort>, direction: PortDirectionType, portNumber: Int) = ports.filterForwardedPortsByTargetPortNumber(direction, portNumber)
  @JvmName("byCounterpart") fun filterForwardedPortsByCounterpartPortNumber(ports: List<ForwardedPort>, direction: PortDirectionType, portNumber: Int) = ports.filterForwardedPortsByCounterpartPortNumber(direction, portNumber)
  @JvmName("backend") fun filterBackendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int) = ports.filterBackendForwardedPorts(portNumber)
  @JvmName("frontend") fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int) = ports.filterFrontendForwardedPorts(portNumber)

  /**
   * Both branches compare the same field, so this matches any global or per-client direct port
   * whose targetPortNumber equals the argument.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      (it.configuration.isGlobalForwardedPort() && it.targetPortNumber == targetPortNumber) ||
      (it.configuration.isPerClientDirectForwardedPort() && it.targetPortNumber == targetPortNumber)
    }
  }

  /**
   * This has the same shape as the target filter but compares counterpartPortNumber.
   */
  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      (it.configuration.isGlobalForwardedPort() && it.counterpartPortNumber == counterpartPortNumber) ||
      (it.configuration.isPerClientDirectForwardedPort() && it.counterpartPortNumber == counterpartPortNumber)
    }
  }

  /**
   * Only per-client reversed ports whose targetPortNumber equals the argument pass.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      it.configuration.isPerClientReversedForwardedPort() && it.targetPortNumber == targetPortNumber
    }
  }

  /**
   * Only per-client reversed ports whose counterpartPortNumber equals the argument pass.
   */
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    return filterTo(ArrayList()) {
      it.configuration.isPerClientReversedForwardedPort() && it.counterpartPortNumber == counterpartPortNumber
    }
  }
}
