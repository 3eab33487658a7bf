package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.b.b.O.C
import com.intellij.platform.split.connection.b.b.O.F
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

/**
 * Suspendable body that asks [connector] to connect within the lifetime of [definition].
 */
internal class ConnectCoroutine(private val connector: C, private val definition: LifetimeDefinition) : suspend (CoroutineScope) -> F {

    /**
     * Runs the connector with [definition] as its lifetime and returns its result.
     */
    override suspend operator fun invoke(scope: CoroutineScope): F = connector.b(definition)
}
