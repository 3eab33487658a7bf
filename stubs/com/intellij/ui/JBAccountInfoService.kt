// Stand-in for the host platform's account service types: account data, service configuration and call results.
package com.intellij.ui

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String?, val email: String?, val presentableName: String?)
  data class JbaServiceConfiguration(val accountUrl: String?)
  enum class LoginMode { AUTO, BROWSER, MANUAL }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String?) : LoginResult()
  }

  sealed class LicenseListResult {
    data class LicenseList(val licenses: List<String>) : LicenseListResult()
    data class LoadFailed(val errorMessage: String?) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String?) : AgreementAcceptanceResult()
  }
}
