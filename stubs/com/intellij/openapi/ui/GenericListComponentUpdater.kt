// Stand-in for the host platform's GenericListComponentUpdater: refreshes a chooser's items in the background.
package com.intellij.openapi.ui

/**
 * Has no members here, unlike the platform's replaceModel and paintBusy.
 */
interface GenericListComponentUpdater<T>
