/*
 * A view group that stacks all its children over its own full area and skips drawing while the
 * keyguard restricts input. Both draw hooks query KeyguardManager on every call. While the
 * keyguard is up, dispatchDraw, which draws the children, requests another draw 500 ms later, so
 * the check repeats every half second until the children can be drawn. Children are measured with
 * this view's own specs and laid out in one full-size rectangle.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class KeyguardAwareLayout extends ViewGroup {
    private Context context;

    public KeyguardAwareLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            super.dispatchDraw(canvas);
        } else {
            // Draw again once the keyguard is gone
            postInvalidateDelayed(500);
        }
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        for (int index = 0; index < getChildCount(); index++) {
            View nextChild = getChildAt(index);

            // Every child is laid out over this view's full width and height, so all children
            // overlap.
            nextChild.layout(0, 0, i2 - i, i3 - i1);
        }
    }

    @Override
    protected void onMeasure(int i, int i1) {
        // super.onMeasure sizes this view from the specs first. The children then get the same
        // unchanged specs, so each child may claim the same size as the parent.
        super.onMeasure(i, i1);

        final int maxDepth = getChildCount();

        for (int index = 0; index < maxDepth; index++) {
            View child = getChildAt(index);

            child.measure(i, i1);
        }
   }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
