// Stand-in for the host platform's telemetry: tracers of a scope over the OpenTelemetry API (no-op unless an
// OpenTelemetry SDK is registered globally).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

object TelemetryManager {
  @JvmStatic fun getTracer(scope: Scope): IJTracer = object : IJTracer, Tracer by GlobalOpenTelemetry.getTracer(scope.name) {}
}
