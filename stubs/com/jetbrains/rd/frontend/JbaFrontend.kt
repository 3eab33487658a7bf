// Stand-in for the client's account part: its account data and service configuration come from its state;
// it refuses sign-in and every licence, trial and agreement request.
package com.jetbrains.rd.frontend

import com.jetbrains.rd.ide.model.*

class JbaFrontend(frontend: Frontend) {
  private val model = frontend.protocol.jbaInfoModel
  var account: JbaAuthDataModel?
    get() = model.jbaAuthData.value
    set(value) { model.jbaAuthData.value = value }
  var serviceConfiguration = JbaServiceConfigurationModel(null)

  init {
    val refused = "refused by the client"
    model.getServiceConfiguration.set { _ -> serviceConfiguration }
    model.performLogin.set { _ -> LoginResultModel(null, refused) }
    model.getAvailableLicenses.set { _ -> LicenseListResultModel(null, refused) }
    model.issueTrialLicense.set { _ -> LicenseListResultModel(null, refused) }
    model.issueTrialLicenseDryRun.set { _ -> LicenseListResultModel(null, refused) }
    model.recordAgreementAcceptance.set { _ -> AgreementAcceptanceResultModel(refused) }
  }
}
