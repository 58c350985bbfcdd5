/*
 * Defers calls to a delegate of type T that may not exist yet. Until it exists, each call is
 * queued as an action tagged with a state number, and any Bundle passed in is merged into one
 * pending copy. After each queued call, the subclass's a(e) is asked for the delegate, and d_3
 * receives it. d_3 then replays the queue in order, clears it and drops the pending Bundle. Calls
 * whose state has no action trim queued actions from the tail instead. Calls that have nothing to
 * queue are simply skipped.
 */
package com.google.android.gms.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.p;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class b_2<T extends com.google.android.gms.a.a_2> {
    private T a;
    private Bundle b;
    private LinkedList<a_2> c;
    /**
     * Callback given to the subclass: it stores the delegate, then runs the actions queued so far
     * in insertion order.
     */
    private final e<T> d_3 = new e<T>() {
        @Override
        public void a(T createdDelegate) {
            b_2.this.a = createdDelegate;
            // Replay the actions queued before the delegate existed
            final Iterator iterator = b_2.this.c.iterator();
            while (iterator.hasNext()) {
                final a_2 action = (a_2) iterator.next();
                action.a(b_2.this.a);
            }
            b_2.this.c.clear();
            b_2.this.b = null;
        }
    };

    // Drops queued actions at or beyond the given lifecycle state
    private void a(final int state) {
        // Trims only from the tail and stops at the first lower state. For example, with queued
        // states 0, 1, 2, calling a(2) leaves 0, 1, and a(5) removes nothing.
        while (!this.c.isEmpty() && this.c.getLast().a() >= state) {
            this.c.removeLast();
        }
    }

    /**
     * A present delegate runs the action at once. Otherwise the action is queued. The first Bundle
     * is cloned so that later putAll calls do not change the caller's Bundle. The subclass is
     * asked for the delegate on every queued call, not just the first.
     */
    private void a(final Bundle bundle, final a_2 action) {
        if (this.a != null) {
            action.a(this.a);
        } else {
            if (this.c == null) {
                this.c = new LinkedList<>();
            }
            this.c.add(action);
            if (bundle != null) {
                if (this.b == null) {
                    this.b = (Bundle) bundle.clone();
                } else {
                    this.b.putAll(bundle);
                }
            }
            this.a(this.d_3);
        }
    }

    /**
     * Fills the frame with a vertical layout holding a message text for the status code. When an
     * intent is available, a button that starts it is added too.
     */
    static void a(final FrameLayout frameLayout, final com.google.android.gms.common.c_2 errorResolver) {
        final Context context = frameLayout.getContext();
        final int statusCode = errorResolver.a(context);
        final String message = p.c(context, statusCode);
        final String buttonText = p.e(context, statusCode);
        final LinearLayout layout = new LinearLayout(frameLayout.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // -2 is WRAP_CONTENT for both width and height.
        layout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(layout);
        final TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(message);
        layout.addView(textView);
        final Intent resolutionIntent = errorResolver.b(context, statusCode, null);
        if (resolutionIntent != null) {
            final Button button = new Button(context);
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        // A missing activity is logged rather than thrown, so a click cannot crash
                        // the caller.
                        context.startActivity(resolutionIntent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("DeferredLifecycleHelper", "Failed to start resolution intent", ex);
                    }
                }
            });
        }
    }

    public static void b(final FrameLayout frameLayout) {
        a(frameLayout, com.google.android.gms.common.c_2.a());
    }

    /**
     * Returns a frame at once. The queued action later swaps the frame's contents for the
     * delegate's own view.
     */
    public View a(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        this.a(bundle, new a_2() {
            @Override
            public int a() {
                return 2;
            }

            @Override
            public void a(final com.google.android.gms.a.a_2 delegate) {
                frameLayout.removeAllViews();
                frameLayout.addView(b_2.this.a.a(layoutInflater, viewGroup, bundle));
            }
        });
        if (this.a == null) {
            // Still null here means the subclass did not create the delegate during the queued
            // call, so the frame shows the fallback content until then.
            this.a(frameLayout);
        }
        return frameLayout;
    }

    public T a() {
        return this.a;
    }

    /**
     * Queued with state 0, the lowest, so no trim call ever removes it. Its Bundle argument is
     * savedState, not bundle.
     */
    public void a(final Activity activity, final Bundle bundle, final Bundle savedState) {
        this.a(savedState, new a_2() {
            @Override
            public int a() {
                return 0;
            }

            @Override
            public void a(final com.google.android.gms.a.a_2 delegate) {
                b_2.this.a.a(activity, bundle, savedState);
            }
        });
    }

    /**
     * State 1, so g() drops it while the delegate is missing.
     */
    public void a(final Bundle bundle) {
        this.a(bundle, new a_2() {
            @Override
            public int a() {
                return 1;
            }

            @Override
            public void a(final com.google.android.gms.a.a_2 delegate) {
                b_2.this.a.a(bundle);
            }
        });
    }

    protected void a(final FrameLayout frameLayout) {
        b(frameLayout);
    }

    protected abstract void a(final e<T> listener);

    /**
     * State 4, so e() and d() drop it while the delegate is missing.
     */
    public void b() {
        this.a(null, new a_2() {
            @Override
            public int a() {
                return 4;
            }

            @Override
            public void a(final com.google.android.gms.a.a_2 delegate) {
                b_2.this.a.a();
            }
        });
    }

    /**
     * With no delegate, the pending merged Bundle is copied into the caller's Bundle, so state
     * passed in earlier is not lost.
     */
    public void b(final Bundle bundle) {
        if (this.a != null) {
            this.a.b(bundle);
        } else if (this.b != null) {
            bundle.putAll(this.b);
        }
    }

    /**
     * State 5, the highest. Only d() drops it.
     */
    public void c() {
        this.a(null, new a_2() {
            @Override
            public int a() {
                return 5;
            }

            @Override
            public void a(final com.google.android.gms.a.a_2 delegate) {
                b_2.this.a.b();
            }
        });
    }

    /**
     * Each of d, e, f and g forwards to the delegate when present, or else trims queued actions at
     * states 5, 4, 2 and 1 respectively.
     */
    public void d() {
        if (this.a != null) {
            this.a.c();
        } else {
            this.a(5);
        }
    }

    public void e() {
        if (this.a != null) {
            this.a.d();
        } else {
            this.a(4);
        }
    }

    public void f() {
        if (this.a != null) {
            this.a.e();
        } else {
            this.a(2);
        }
    }

    public void g() {
        if (this.a != null) {
            this.a.f();
        } else {
            this.a(1);
        }
    }

    /**
     * With no delegate there is nothing to forward and nothing is trimmed.
     */
    public void h() {
        if (this.a != null) {
            this.a.g();
        }
    }

    /**
     * a() gives the action's state number used for trimming, and a(delegate) performs the deferred
     * call.
     */
    private interface a_2 {
        int a();

        void a(com.google.android.gms.a.a_2 delegate);
    }
}
