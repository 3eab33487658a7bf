/*
 * Gives one client session access to account data and licensing calls carried by that session's
 * protocol model. Two read-only views are derived from the model's auth-data property and update
 * as it changes. Each suspend method wraps its arguments in a params object and starts the
 * matching model call, suspending until the reply arrives. The reply is then converted with
 * fromModel into the JBAccountInfoService type that callers expect.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.getProtocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {

  /**
   * Null when there is no auth data or the auth data carries no user; otherwise it holds the user
   * converted with fromModel.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> = getJbaInfoModel().jbaAuthData.map { it?.jbaUser?.fromModel() }

  val idToken: IPropertyView<String?> = getJbaInfoModel().jbaAuthData.map { it?.idToken }

  companion object {
    /**
     * The host is resolved as a service of the given session, so each ClientAppSession gets its
     * own host bound to its own protocol.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
  }

  /**
   * The model is looked up from the session's protocol on every call rather than stored in a
   * field.
   */
  private fun getJbaInfoModel(): JbaInfoModel = session.getProtocol().jbaInfoModel

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    return getJbaInfoModel().getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(
    loginMode: JBAccountInfoService.LoginMode,
    authProviderId: String?,
  ): JBAccountInfoService.LoginResult {
    val request = LoginParams(loginMode.toModel(), authProviderId)
    return getJbaInfoModel().performLogin.startSuspending(request).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    val request = GetLicensesParams(productCode)
    return getJbaInfoModel().getAvailableLicenses.startSuspending(request).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    // The params constructor takes the consent options first and the product code second, the
    // reverse of this method's parameter order.
    val request = IssueTrialLicenseParams(consentOptions, productCode)
    return getJbaInfoModel().issueTrialLicense.startSuspending(request).fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult {
    // The dry run needs only the product code, so it sends the same params type as
    // getAvailableLicenses.
    val request = GetLicensesParams(productCode)
    return getJbaInfoModel().issueTrialLicenseDryRun.startSuspending(request).fromModel()
  }

  suspend fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version,
  ): JBAccountInfoService.AgreementAcceptanceResult {
    // The accepted version is sent as its toString text.
    val request = RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())
    return getJbaInfoModel().recordAgreementAcceptance.startSuspending(request).fromModel()
  }
}
