// Stand-in for the host platform's PositionTracker: where a balloon goes, recomputed from a component.
package com.intellij.util.ui;

import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;

public abstract class PositionTracker<T> {
  private final Component myComponent;

  protected PositionTracker(Component component) { myComponent = component; }

  public Component getComponent() { return myComponent; }

  public abstract RelativePoint recalculateLocation(T object);

  /** A fixed point. */
  public static class Static<T> extends PositionTracker<T> {
    private final RelativePoint myPoint;

    public Static(RelativePoint point) {
      super(point == null ? null : point.getComponent());
      myPoint = point;
    }

    @Override
    public RelativePoint recalculateLocation(T object) { return myPoint; }
  }
}
