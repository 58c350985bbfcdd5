/*
 * A RelativeLayout that can return a bitmap of itself through ImageUtils.captureView and listens
 * to its own animations. When an animation ends while the loop flag is set and no alpha pass is
 * marked running, it loads and starts the increase-alpha animation with itself as listener.
 */
package com.telrodor.simplitecapp.GUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.util.ImageUtils;

public class AnimRelativeLayout extends RelativeLayout implements
		Animation.AnimationListener {

	public AnimRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public AnimRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AnimRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public Bitmap snapshot() {
		return ImageUtils.captureView(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// The end of that alpha pass clears both flags, so the loop adds one alpha pass instead of
		// restarting it again and again.
		if (mAlphaRunning) {
			mAlphaRunning = false;
			mAlphaLoop = false;
		} else if (mAlphaLoop) {
			mAlphaRunning = true;
			Animation alpha = AnimationUtils.loadAnimation(context,
					R.anim.status_area_animation_increase_alpha);
			alpha.setAnimationListener(this);
			this.startAnimation(alpha);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	private Context context = null;
	private boolean mAlphaLoop = false;
	private boolean mAlphaRunning = false;
}
