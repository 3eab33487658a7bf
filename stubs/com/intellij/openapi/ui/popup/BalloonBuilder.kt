// Stand-in for the host platform's BalloonBuilder: builds a balloon around a component.
package com.intellij.openapi.ui.popup

interface BalloonBuilder {
  fun createBalloon(): Balloon
}
