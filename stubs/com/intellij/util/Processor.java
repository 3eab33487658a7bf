// Stand-in for the host platform's Processor.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
