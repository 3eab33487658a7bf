// Stand-in for the host platform's notifications manager: the client property of notification balloons.
package com.intellij.notification.impl

class NotificationsManagerImpl {
  companion object {
    @JvmField val NOTIFICATION_BALLOON_FLAG = Any()
  }
}
