// Stand-in for the host platform's Function (its method is named `fun`).
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
