// Stand-in for the host's generator of names not given out before.
package com.intellij.util.text

class UniqueNameGenerator {
  private val names = HashSet<String>()

  fun generateUniqueName(prefix: String): String {
    var name = prefix
    var i = 1
    while (!names.add(name)) name = prefix + i++
    return name
  }
}
