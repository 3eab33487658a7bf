// Stand-in for the host platform's JBInsets: insets given in scaled units.
package com.intellij.util.ui

import java.awt.Insets

/**
 * The values stay unscaled, unlike the platform's JBInsets, which scales them.
 */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)
