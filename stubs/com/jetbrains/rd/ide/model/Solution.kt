// Stand-in for the generated protocol model's root of one project (com.jetbrains.rd.ide.model.Solution):
// the project-level models hang off it as extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.util.reactive.Property

class Solution(val name: String) : RdExtensible() {
  /** Set once the backend has handed this model to the client. */
  val delivered = Property(false)
  override fun toString() = "Solution($name)"
}
