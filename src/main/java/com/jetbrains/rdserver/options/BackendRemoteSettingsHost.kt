package com.jetbrains.rdserver.options

/** Hosts the settings dialog shown for a remote client. */
object BackendRemoteSettingsHost {
  /** Root-pane client property (`true`) marking the window that hosts the settings. */
  const val SETTINGS_HOST_WINDOW_KEY: String = "BackendRemoteSettingsHost.SettingsHostWindow"
}
