/*
 * Checks ForwardedPortValidator.validatePort against a list of existing ports for three kinds. A
 * direct port is numbered by its backend port and sends to a client port. A reversed port is
 * numbered by its client port and sends to a backend port. The third kind is a URL-exposed port.
 * Every kind is refused outside 1..65535. A direct port clashes on backend ports and a reversed
 * one on client ports, whichever side of an existing port holds them.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.DIRECT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortAlreadyForwarded
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortOutOfValidRange
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.TcpForwardingAttributes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ForwardedPortValidatorTest {
  /**
   * Builds a port with no extra attributes and a default presentation; number is the value the
   * range check applies to.
   */
  private fun port(number: Int, configuration: PortConfiguration): ForwardedPort =
    ForwardedPortImpl.create(number, emptySet(), configuration, PortPresentation())

  /** A backend port sent to a client port. */
  private fun direct(backend: Int, client: Int) = port(backend, PerClientTcpForwardingConfigurationImpl(TcpForwardingAttributes(client)))
  /** A client port sent to a backend port. */
  private fun reversed(client: Int, backend: Int) = port(client, PerClientTcpReversedForwardingConfigurationImpl(TcpForwardingAttributes(backend)))
  /**
   * A direct forwarding with no per-client attributes; its backend port still counts as taken.
   */
  private fun global(backend: Int) = port(backend, PortConfiguration.TcpForwarding(DIRECT))
  private fun exposed(backend: Int) = port(backend, PortConfiguration.UrlExposure("http://localhost:$backend"))

  private fun validate(existing: List<ForwardedPort>, port: ForwardedPort) = ForwardedPortValidator.validatePort(existing, port)

  @Test
  fun `ports out of the valid range are refused for every kind`() {
    // The result carries the offending number and the valid range. Both ends, 1 and 65535, pass.
    assertEquals(PortOutOfValidRange(0, 1..65535), validate(emptyList(), direct(0, 9090)))
    assertEquals(PortOutOfValidRange(65536, 1..65535), validate(emptyList(), reversed(65536, 5000)))
    assertEquals(PortOutOfValidRange(0, 1..65535), validate(emptyList(), exposed(0)))
    assertNull(validate(emptyList(), direct(65535, 9090)))
    assertNull(validate(emptyList(), reversed(1, 5000)))
  }

  @Test
  fun `a direct port whose backend port is in use is refused, a reversed port onto it included`() {
    assertEquals(PortAlreadyForwarded(8080), validate(listOf(direct(8080, 9090)), direct(8080, 9191)))
    // A global direct forwarding blocks the same backend port for a per-client one.
    assertEquals(PortAlreadyForwarded(80), validate(listOf(global(80)), direct(80, 9090)))
    // client 3000 -> backend 8080 -> client: a cycle
    assertEquals(PortAlreadyForwarded(8080), validate(listOf(reversed(3000, 8080)), direct(8080, 3000)))
    // Every port differs from the existing ones, including the reversed port's backend 4000, so
    // nothing clashes.
    assertNull(validate(listOf(direct(8080, 9090), reversed(3000, 4000)), direct(8081, 9091)))
  }

  @Test
  fun `a reversed port whose client port is in use is refused, a direct port onto it included`() {
    assertEquals(PortAlreadyForwarded(3000), validate(listOf(reversed(3000, 4000)), reversed(3000, 4001)))
    // backend 8080 -> client 9090 -> backend: a cycle
    assertEquals(PortAlreadyForwarded(9090), validate(listOf(direct(8080, 9090)), reversed(9090, 8080)))
    // Only the client side of a reversed port is checked, so backend 8080, already the source of a
    // direct port, is allowed.
    assertNull(validate(listOf(direct(8080, 9090), reversed(3000, 4000)), reversed(3001, 8080)))
  }

  @Test
  fun `an exposed port is only checked against the range`() {
    // Even an exact duplicate of an exposed port, on a backend port that is also forwarded
    // directly, passes.
    assertNull(validate(listOf(direct(8080, 9090), exposed(8080)), exposed(8080)))
  }
}
