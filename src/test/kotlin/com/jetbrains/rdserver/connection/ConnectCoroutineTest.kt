/*
 * Runs ConnectCoroutine with a ten-second timeout and checks it returns the endpoint of the C
 * passed in, with the given lifetime definition as its lifetime; a null result means the timeout
 * ran out.
 */
package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.b.b.O.C
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.seconds

class ConnectCoroutineTest {
  @Test fun `the connection attempt returns what its connector opened for the attempt's lifetime`() = runBlocking {
    val connector = C()
    val definition = LifetimeDefinition()
    val result = withTimeoutOrNull(10.seconds, ConnectCoroutine(connector, definition))
    assertNotNull(result)
    assertSame(connector.endpoint, result)
    assertSame(definition, result!!.lifetime)
  }
}
