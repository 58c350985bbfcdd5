/*
 * Sets a layout's horizontal translation and pivot as fractions of its own size, so for example an
 * xFraction of 1 moves it right by one full width. Before the first layout the size is zero, so
 * each setter stores its value and registers a pre-draw listener. That listener reapplies both
 * stored values once the view is measured and then removes itself. Because the two setters share
 * the listener field, at most one deferral is pending.
 */
package com.telrodor.simplitecapp.GUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout {
  /**
   * Translation as a multiple of the width; it is stored even while it cannot yet be applied.
   */
  private float xFraction = 0;
  private float xPivotFraction = 0f;
  private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

  public SlidingRelativeLayout(Context context) {
    super(context);
  }

  public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SlidingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setXFraction(float xFraction) {
    this.xFraction = xFraction;

    // Width is 0 before layout, so the value is applied at the next pre-draw. The listener
    // reapplies the latest stored values and removes itself.
    if (getWidth() == 0) {
      // The listener field is shared by both setters and cleared when it fires, so at most one
      // deferral is pending at a time.
      if (preDrawListener == null) {
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // Removed before reapplying, because otherwise it would run before every frame; if the
            // size is still zero, the setters register a new listener.
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
            setXFraction(SlidingRelativeLayout.this.xFraction);
            setXPivotFraction(SlidingRelativeLayout.this.xPivotFraction);
            // Returning true lets the pending frame draw.
            return true;
          }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
      }
    } else {
      // E.g. a width of 400 and a fraction of -0.5 give -200 px.
      setTranslationX(getWidth() * xFraction);
    }
  }

  public float getXFraction() {
    return xFraction;
  }

  public void setXPivotFraction(float pivotFraction) {
    this.xPivotFraction = pivotFraction;

    // A pivot needs both dimensions, so this setter also defers when only the height is zero.
    if (getWidth() == 0 || getHeight() == 0) {
      if (preDrawListener == null) {
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {

            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
            setXFraction(xFraction);
            setXPivotFraction(xPivotFraction);
            return true;
          }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
      }
    } else {
      // The Y pivot is always the vertical center, e.g. 400 × 100 with a fraction of 0.25 gives a
      // pivot of (100, 50).
      setPivotX(getWidth() * pivotFraction);
      setPivotY(getHeight() * (0.5f));
    }
  }

  public float getXPivotFraction() {
    return xPivotFraction;

  }

}
