// Stand-in for the host platform's ActiveComponent: a popup toolbar component.
package com.intellij.ui

interface ActiveComponent
