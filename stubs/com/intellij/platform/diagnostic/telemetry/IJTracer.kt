// Stand-in for the host platform's tracer type: an OpenTelemetry tracer.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.trace.Tracer

interface IJTracer : Tracer
