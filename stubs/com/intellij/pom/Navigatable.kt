// Stand-in for the host platform's Navigatable: something a user can go to.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean) {}
  fun canNavigate(): Boolean = true
}
