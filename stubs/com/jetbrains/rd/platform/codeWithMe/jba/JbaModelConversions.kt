// Stand-in for the platform's conversions between the account models and the host's account service types.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.*

fun JbaUserModel.fromModel() = JBAccountInfoService.JBAData(id, loginName, email, presentableName)
fun JbaServiceConfigurationModel.fromModel() = JBAccountInfoService.JbaServiceConfiguration(accountUrl)
fun LoginResultModel.fromModel(): LoginResult = jbaUser?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage)
fun LicenseListResultModel.fromModel(): LicenseListResult = licenses?.let { LicenseListResult.LicenseList(it) } ?: LicenseListResult.LoadFailed(errorMessage)
fun AgreementAcceptanceResultModel.fromModel(): AgreementAcceptanceResult =
  errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success
fun JBAccountInfoService.LoginMode.toModel(): LoginModeModel = LoginModeModel.entries[ordinal]
