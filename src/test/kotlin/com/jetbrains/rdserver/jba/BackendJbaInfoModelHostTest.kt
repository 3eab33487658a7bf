/*
 * Checks the account info host for a connected client: user data and id token follow the account
 * the client's frontend publishes and clear when it is set to null, and the account URL comes from
 * the frontend's service configuration. Sign-in and licence listing are refused with failure
 * results, not exceptions.
 */
package com.jetbrains.rdserver.jba

import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.JBAccountInfoService.*
import com.jetbrains.rd.frontend.JbaFrontend
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.example.connectClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class BackendJbaInfoModelHostTest {
  @Test
  fun `account data follows the client, sign-in and licences are refused`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "jba-guest")
    val host = BackendJbaInfoModelHost.getInstance(client.session.appSession)
    val frontend = client.frontend.part(JbaFrontend::class)
    assertNull(host.userData.value)
    frontend.account = JbaAuthDataModel(JbaUserModel("1", "ann", "ann@localhost", "Ann"), "token-1")
    // The user model's four strings map one to one onto JBAData, while the token goes to idToken
    // on its own.
    assertEquals(JBAData("1", "ann", "ann@localhost", "Ann"), host.userData.value)
    assertEquals("token-1", host.idToken.value)
    frontend.account = null
    assertNull(host.idToken.value)
    frontend.serviceConfiguration = JbaServiceConfigurationModel("https://account.localhost")
    runBlocking {
      assertEquals("https://account.localhost", host.getServiceConfiguration().accountUrl)
      assertTrue(host.performLogin(LoginMode.AUTO, null) is LoginResult.LoginFailed)
      assertTrue(host.getAvailableLicenses("TEST") is LicenseListResult.LoadFailed)
    }
    client.disconnect()
    ProjectManager.closeProject(project)
  }
}
