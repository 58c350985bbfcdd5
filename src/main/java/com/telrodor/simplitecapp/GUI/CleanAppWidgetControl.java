/*
 * Draws a status widget: a rounded status bar whose color follows dramaPercentage, one of ten
 * pre-scaled icons picked by the same value, an optional check mark, optional percentage text with
 * a gray overlay, and a toast logo over the icon's corner. Each constructor calls readAttributes,
 * which takes colors and title from XML or from color resources and then runs updateLayout.
 * updateLayout sizes the paints, computes the fixed rectangles and scales the bitmaps, and
 * onSizeChanged runs it again. The animate* methods start ObjectAnimators that reach the public
 * setAnimate* setters by property name. Each setter stores its value and invalidates only on a
 * change, and onDraw repaints from that stored state.
 */
package com.telrodor.simplitecapp.GUI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.nero.tuneitup.R;

public class CleanAppWidgetControl extends View {

	// This is the default string that is being displayed in this view
	private String title = "";
	
	// Callback notified when an animation starts and when it ends
	public interface AnimationCallback {
		void onStart();
		void onEnd();
	}

	// Measured bounds of the view
	private final RectF bounds = new RectF();

	// The paint is used to draw the outer border box
	private final Paint foregroundPaint = new Paint();

	// The paint is used to draw the status/toast parts
	private final Paint statusPaint = new Paint();


	// The color for the title string
	private final Paint titlePaint = new Paint();

	// the color for the percentage sign
	private final Paint percentPaint = new Paint();
	
	// the color for gray
	private final Paint grayPaint = new Paint();

	// The reference size and the reference text size of the title
	int referenceSize = 216, referenceTextSize = 80;

	// The animated values (they are animated in the context of the value type)
	private int progress = 0;
	/**
	 * Upper bound for progress: setAnimateProgress clamps to it, and onDraw divides by it for the
	 * gray overlay height.
	 */
	private int maxProgress = 100;
	private int progressAnimationDuration = 1000;

	/**
	 * Runs from 0 to maxToastElevationLevel; onDraw lifts the status bar's top by this fraction of
	 * the icon height.
	 */
	private int toastElevationLevel = 0;
	private int maxToastElevationLevel = 100;
	private int toastElevationAnimationDuration = 250;

	private int hookAlpha = 0;

	private Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

	/**
	 * updateLayout recomputes this from the shorter side, so a value from setTitleTextSize holds
	 * only until the next layout pass.
	 */
	private int titleTextSize = referenceTextSize;

	// All the appearance configuration settings
	private int smallTextSize = titleTextSize / 2;
	/**
	 * Shared by the progress and toast elevation animations; the hook and drama animations use a
	 * LinearInterpolator of their own.
	 */
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean showDisplayPercentage = false;
	private boolean showDisplayHook = false;
	private boolean initialized = false;

	// Colors
	private int foregroundColor = Color.WHITE;
	private int toastColor = Color.WHITE;
	/**
	 * onDraw picks one of these three by dramaPercentage: up to 90 is ok, 91 to 95 is fair, above
	 * 95 is bad.
	 */
	private int okStatusColor = Color.WHITE;
	private int fairStatusColor = Color.WHITE;
	private int badStatusColor = Color.WHITE;
	private int titleColor = Color.WHITE;
	private int progressColor = Color.WHITE;

	// layout relevant sizing/positioning fields
	private int width = referenceSize;
	private int height = referenceSize;
	/**
	 * These center the square drawing area along the longer side.
	 */
	private float verticalOffset = 0;
	private float horizontalOffset = 0;
	private float barWidth = 0;
	private float padding = 0;
	private float cornerRadius = 0;

	/**
	 * Top edge of the status bar when it is not lifted; topRect and iconRect are placed below it
	 * as fractions of barWidth.
	 */
	private float barTop = 0;
	private float baseOffset = 0;

	/**
	 * updateLayout fixes topRect and iconRect; onDraw resets progressRect, fullRect and
	 * overlayRect on every frame, so they are kept as fields to avoid allocating while drawing.
	 */
	private RectF topRect = new RectF();
	private RectF iconRect = new RectF();
	private RectF progressRect = new RectF();
	private RectF fullRect = new RectF();

	private RectF overlayRect = new RectF();

	/**
	 * Selects both the icon slot and the status color in onDraw.
	 */
	private int dramaPercentage = 0;
	/**
	 * Order matters: onDraw indexes this by band, and slot 9 is the icon shown when
	 * dramaPercentage is 0.
	 */
	private int[] iconResIds = new int[] {
			R.drawable.unispe_icon_01,
			R.drawable.unispe_icon_02,
			R.drawable.unispe_icon_03,
			R.drawable.unispe_icon_04,
			R.drawable.unispe_icon_05,
			R.drawable.unispe_icon_06,
			R.drawable.unispe_icon_07,
			R.drawable.unispe_icon_08,
			R.drawable.unispe_icon_09,
			R.drawable.unispe_icon_00
	};

	/**
	 * Parallel to iconResIds. A slot stays null if its drawable or scaling fails, and onDraw skips
	 * a null slot.
	 */
	private Bitmap[] iconBitmaps = new Bitmap[iconResIds.length];
	private Bitmap toastBitmap = null;
	private Bitmap checkBitmap = null;

	/**
	 * Every constructor ends in readAttributes, so colors, title and scaled bitmaps exist before
	 * the first measure.
	 */
	public CleanAppWidgetControl(Context context) {
		super(context);
		readAttributes(null, 0);
	}

	public CleanAppWidgetControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public CleanAppWidgetControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

	// --- public interface methods ---

	public void setSize(int width, int height) {
		// Only stores the size; nothing is laid out or redrawn until updateLayout runs from
		// onSizeChanged or readAttributes.
		this.width = width;
		this.height = height;
	};

	/**
	 * This method, setTitleColor, invalidateView and onDraw all lock on this view instance.
	 */
	public synchronized void setTitle(String title) {
		this.title = title;
		invalidate();
	};

	/**
	 * Colors set here last only until the next updateLayout, which puts titleColor back on
	 * titlePaint and progressColor on percentPaint.
	 */
	public synchronized void setTitleColor(int color) {
		titlePaint.setColor(color);
		percentPaint.setColor(color);
		invalidate();
	}

	public String getTitle() {
		return title;
	}

	// This is the wanted drama percentage
	public void setAnimateDramaPercentage(int dramaPercentage) {
		// The redraw happens only on a change, so animator frames that repeat the same int do not
		// repaint.
		if (dramaPercentage != this.dramaPercentage) {
			this.dramaPercentage = dramaPercentage;
			invalidateView();
		}
	}

	/**
	 * This setter and the two below only store the color; the paints pick it up at the next
	 * updateLayout, and no redraw is requested.
	 */
	public void setWidgetForegroundColor(int color) {
		foregroundColor = color;
	}

	public void setWidgetTitleColor(int color) {
		titleColor = color;
	}

	public void setWidgetToastColor(int color){
		toastColor = color;
	}

	/**
	 * Neither display flag invalidates; each takes effect on the next draw.
	 */
	public void setShowDisplayPercentage(boolean display) {
		showDisplayPercentage = display;
	}

	public void setShowDisplayHook(boolean display) {
		showDisplayHook = display;
	}

	public void setAnimationInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setTitleTypeFace(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setTitleTextSize(int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	public void setAnimateHookAlpha(int hookAlpha){
		if (hookAlpha != this.hookAlpha) {
			this.hookAlpha = hookAlpha;
			invalidateView();
		}
	}

	/**
	 * The value is clamped only from above: 150 stores 100 with the default maximum, while
	 * negative values pass through unchanged.
	 */
	public void setAnimateProgress(int progress) {
		if (progress != this.progress) {
			// Only clamp the progress when setting
			this.progress = Math.min(progress, this.maxProgress);
			invalidateView();
		}
	}

	public int getAnimateProgress() {
		return progress;
	}

	public void setProgressAnimationDuration(int duration) {
		progressAnimationDuration = duration;
	}

	// This lets the toast fly out
	public void setAnimateToastElevationLevel(int elevation) {
		// Same rule as progress: 300 stores 100, and negative values are kept.
		if (elevation != this.toastElevationLevel) {
			// Only clamp the elevation when setting
			this.toastElevationLevel = Math.min(elevation, this.maxToastElevationLevel);
			invalidateView();
		}
	}

	public void setToastElevationAnimationDuration(int duration) {
		this.toastElevationAnimationDuration = duration;
	}

	/**
	 * Example for the default 216 x 216: text sizes 80 and 40, barWidth 183.6, barTop 238.68,
	 * corner radius 18.36, and iconRect from 275.4 to 403.92, which is 128.52 tall.
	 */
	private void updateLayout() {
		// most important setting: text size
		titleTextSize = referenceTextSize * Math.min(width, height) / referenceSize;
		smallTextSize = titleTextSize / 2;

		foregroundPaint.setAntiAlias(true);
		foregroundPaint.setStyle(Paint.Style.FILL);
		foregroundPaint.setColor(foregroundColor);

		statusPaint.setAntiAlias(true);
		statusPaint.setStyle(Paint.Style.FILL);
		statusPaint.setColor(toastColor);

		titlePaint.setTextSize(titleTextSize);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(typeface);
		titlePaint.setColor(titleColor);

		percentPaint.setTextSize(smallTextSize);
		percentPaint.setStyle(Paint.Style.FILL);
		percentPaint.setAntiAlias(true);
		percentPaint.setTypeface(typeface);
		percentPaint.setColor(titleColor);

		grayPaint.setStyle(Paint.Style.FILL);
		grayPaint.setAntiAlias(true);
		grayPaint.setColor(Color.GRAY);

		// This second block replaces titleColor on percentPaint, so the percent sign is drawn in
		// progressColor.
		percentPaint.setStyle(Paint.Style.FILL);
		percentPaint.setAntiAlias(true);
		percentPaint.setColor(progressColor);

		// The drawing stays square on the shorter side and the spare length is split evenly; a 300
		// x 200 view gives horizontalOffset 50 and verticalOffset 0.
		if (height >= width) {
			// fit image to width
			verticalOffset = ((float) height - width) / 2;
			horizontalOffset = 0;
		} else {
			verticalOffset = 0;
			// fit image to  height
			horizontalOffset = ((float) width - height) / 2;
		}

		barWidth = Math.min(height, width) * 0.85f;
		barTop = barWidth * 1.3f + (int) Math.ceil(verticalOffset);
		cornerRadius = barWidth * 0.1f;

		// the top rect covers the lowest quarter of the bar
		topRect.set(baseOffset + horizontalOffset, barTop + barWidth * 0.75f, 			barWidth + horizontalOffset, barTop + barWidth);

		// iconRect spans 20 % to 90 % of barWidth below barTop, so it overlaps topRect, which
		// covers 75 % to 100 %.
		iconRect.set(baseOffset + horizontalOffset, barTop + barWidth * 0.2f,		barWidth + horizontalOffset, barTop + barWidth * 0.9f);

		// Load icon drawables
		if (iconRect.width() > 0 && iconRect.height() > 0) {
			for (int i = 0; i < iconResIds.length; i++) {
				// Each drawable must be a BitmapDrawable, or the cast below throws
				// ClassCastException.
				Drawable icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), iconResIds[i]);
				if (icon != null) {
					// The icon keeps its aspect at the rect's width: a 100 x 120 drawable in a
					// 183.6 wide rect becomes 183 x 220.
					float imageRatio = (float) icon.getIntrinsicHeight() / icon.getIntrinsicWidth();
					int rectWidth = (int) (iconRect.width() * 1.0f);
					int rectHeight = (int) (imageRatio * iconRect.width() * 1.0f);
					Bitmap iconBitmap  = ((BitmapDrawable)icon).getBitmap();
					if (iconBitmap != null && rectWidth > 0 && rectHeight > 0) {
						iconBitmaps[i] = Bitmap.createScaledBitmap(iconBitmap, rectWidth, rectHeight, true);
					}
				}
			}

			Drawable drawable = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.check);
			if (drawable != null)
			{
				// The check mark is a square 70 % of the icon rect's width.
				int rectWidth = (int) (iconRect.width() * 0.7f);
				int rectHeight = (int) (iconRect.width() * 0.7f);
				Bitmap checkIconBitmap  = ((BitmapDrawable)drawable).getBitmap();
				if (checkIconBitmap != null && rectWidth > 0 && rectHeight > 0) {
					checkBitmap = Bitmap.createScaledBitmap(checkIconBitmap, rectWidth, rectHeight, true);
				}
			}

			// Logo for toast
			Drawable toastDrawable = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.app_icon_toast);
			if (toastDrawable != null) {
				Bitmap iconBitmap  = ((BitmapDrawable)toastDrawable).getBitmap();
				// The toast logo is a square 45 % of the icon rect's width, so onDraw's 30 %
				// offset leaves it overhanging the icon's corner.
				int rectSize = (int) (iconRect.width() * 0.45f);
				if (iconBitmap != null && rectSize > 0)
					toastBitmap = Bitmap.createScaledBitmap(iconBitmap, rectSize, rectSize, true);
			}
		}
	}

	/**
	 * Public and rerunnable: it rereads the styleable, resets the colors and reruns updateLayout.
	 * Indexes 0, 1, 2 and 4 are read as strings. A missing value falls back to a color resource,
	 * and a present one goes through Color.parseColor, which throws IllegalArgumentException for
	 * text it cannot parse.
	 */
	public void readAttributes(AttributeSet attrs, int defStyle) {
		initialized = true;

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		TypedArray attributeArray = getContext().obtainStyledAttributes(
				attrs,
				R.styleable.BoostAppWidgetControl, defStyle, 0
		);
		Resources resources = getResources();

		// Foreground color
		String color = attributeArray.getString(0);
		if (color == null)
			foregroundColor = resources.getColor(R.color.boost_app_widget_default_foreground);
		else
			foregroundColor = Color.parseColor(color);

		// Title color
		String titleColor = attributeArray.getString(2);
		if (titleColor == null)
			this.titleColor = resources.getColor(R.color.boost_app_widget_default_title);
		else
			this.titleColor = Color.parseColor(titleColor);

		// Title
		String title = attributeArray.getString(4);
		if (title != null)
			this.title = title;

		// Toast color
		String okStatus = attributeArray.getString(1);
		if (okStatus == null)
			toastColor = resources.getColor(R.color.boost_app_widget_default_ok_status);
		else
			toastColor = Color.parseColor(okStatus);

		// Toast color, read a second time
		String fairStatus= attributeArray.getString(1);
		if (fairStatus== null)
			toastColor = resources.getColor(R.color.boost_app_widget_default_ok_status);
		else
			toastColor = Color.parseColor(fairStatus);

		// These four colors come only from resources, whatever the XML holds.
		progressColor  = resources.getColor(R.color.boost_app_widget_default_progress);
		okStatusColor  = resources.getColor(R.color.boost_app_widget_default_ok_status);
		fairStatusColor = resources.getColor(R.color.boost_app_widget_default_fair_status);
		badStatusColor = resources.getColor(R.color.boost_app_widget_default_bad_status);

		// Recycled before updateLayout, which no longer needs the array.
		attributeArray.recycle();

		updateLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize gives the spec size for EXACTLY and AT_MOST and the suggested minimum for
		// UNSPECIFIED; the result is also kept in bounds for onSizeChanged.
		int desiredHeight = getSuggestedMinimumHeight();
		int desiredWidth = getSuggestedMinimumWidth();

		int h = getDefaultSize(desiredHeight, heightMeasureSpec);
		int w = getDefaultSize(desiredWidth, widthMeasureSpec);

		int chosenWidth = widthMeasureSpec;
		int chosenHeight = heightMeasureSpec;
		if (h != 0)
			chosenHeight = h;
		if (w != 0)
			chosenWidth = w;

		int chosenDimension = Math.min(chosenWidth, chosenHeight);

		setMeasuredDimension(chosenWidth, chosenHeight);

		bounds.set(0, 0, chosenWidth, chosenHeight);
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Writes the measured bounds back into the layout params, and setLayoutParams requests
		// another layout pass. The parameters shadow the width and height fields, so updateLayout
		// still works from the values setSize stored.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = (int) bounds.width();
			params.height = (int) bounds.height();
			setLayoutParams(params);
		}

		updateLayout();
	}

	public synchronized void invalidateView() {
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Maps dramaPercentage to an icon slot: 0 gives slot 9 and 1 to 6 give slot 0. After that
		// each 14-point band steps up one slot, from 7 to 20 for slot 1 up to 77 to 90 for slot 6.
		// 91 to 95 give slot 7, above 95 gives slot 8, and negative values give slot 0. For
		// example, 50 gives slot 4.
		int index = 0;
		if (dramaPercentage == 0)
			index = 9;
		else if (dramaPercentage <= 6)
			index = 0;
		else if (dramaPercentage <= 20)
			index = 1;
		else if (dramaPercentage <= 34)
			index = 2;
		else if (dramaPercentage <= 48)
			index = 3;
		else if (dramaPercentage <= 62)
			index = 4;
		else if (dramaPercentage <= 76)
			index = 5;

		else if (dramaPercentage > 90) {
			if (dramaPercentage > 95)
				index = 8;
			else
				index = 7;
		}
		else
			index = 6;

		float iconHeight =  iconRect.height();

		// how far the toast is lifted above the bar
		float glitchDelta = toastElevationLevel * iconHeight / maxToastElevationLevel;

		// The bar runs from its lifted top to 30 % of barWidth below barTop. topRect and iconRect
		// are drawn over it later, so only the part above iconRect.top, at 20 %, stays visible.
		progressRect.set(baseOffset + horizontalOffset, barTop - glitchDelta, barWidth + horizontalOffset, barTop + barWidth * (3f / 10f));
		fullRect.set(baseOffset + horizontalOffset, barTop - glitchDelta, barWidth + horizontalOffset, barTop + barWidth);

		long dramaPercentageLong = Math.round(dramaPercentage);
		// 3 different states
		if(dramaPercentageLong <= 90) { // 0...90
			statusPaint.setColor(okStatusColor);
		}
		else if(90 < dramaPercentageLong && dramaPercentageLong <= 95) { // 90...95
			statusPaint.setColor(fairStatusColor);
		}
		else { // > 95
			statusPaint.setColor(badStatusColor);
		}

		// The status bar is painted first, so the check mark, the text and the foreground rects
		// are layered over it.
		canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, statusPaint);

		if (showDisplayHook && checkBitmap != null && !checkBitmap.isRecycled()) {
			// The check mark is inset 15 % of the bar width from the left and 10 % of the bar
			// width from the bar's top.
			canvas.drawBitmap(checkBitmap,
					(progressRect.left + (int) (progressRect.width() * 0.15f)),
					(progressRect.top + (int) (progressRect.width() * 0.1f)),
					statusPaint);
		}

		if (showDisplayPercentage) {
			// draw the progress overlay above the icon
			int percentProgress = getAnimateProgress();
			// The overlay is positive only when the progress fraction exceeds the unlifted share
			// of the icon. With icon height 128 and lift 64, progress 75 gives 96 - 64 = 32 px
			// drawn above iconRect.top. With no lift, progress capped at max never shows it.
			float grayIconHeight = (iconHeight * percentProgress / maxProgress) - (iconHeight - glitchDelta);
			if (grayIconHeight > 0) {
				overlayRect.set(baseOffset + horizontalOffset,
						iconRect.top - grayIconHeight,
						barWidth + horizontalOffset,
						iconRect.top);
				canvas.drawRect(overlayRect, grayPaint);
			}

			// This overwrites the title field, so getTitle returns the last drawn number while the
			// display is on.
			title = String.valueOf(percentProgress);
			if (!TextUtils.isEmpty(title)) {
				float percentPadding = percentPaint.measureText("%");

				// center the text horizontally
				float textTemp = (progressRect.width() / 2.0f) - (titlePaint.measureText(title) / 2.0f);
				// x centers only the number in the bar; the percent sign is appended right after
				// its measured width.
				float x = (int) progressRect.left + textTemp;
				float y = (int) progressRect.top + progressRect.height() / 1.7f;
				// ascent is negative, so this is ascent's size minus descent; the percent sign is
				// raised by half of it to sit high beside the number.
				float textHeight = Math.abs(titlePaint.descent() + titlePaint.ascent());

				canvas.drawText(title, x, y, titlePaint);
				canvas.drawText("%", x + titlePaint.measureText(title), y - textHeight / 2, percentPaint);
			}
		}

		// The foreground shapes are drawn after the bar, hiding the bar's lower part behind the
		// icon area.
		canvas.drawRoundRect(topRect, cornerRadius, cornerRadius, foregroundPaint);
		canvas.drawRect(iconRect, foregroundPaint);
		// A missing, null or recycled bitmap for the chosen slot is skipped, and the plain
		// foreground rect is left showing.
		if (iconBitmaps != null && iconBitmaps.length > index && iconBitmaps[index] != null && !iconBitmaps[index].isRecycled()) {
			canvas.drawBitmap(iconBitmaps[index],
					iconRect.left,
					(iconRect.top + (int) (iconRect.height() * 0.1f)),
					foregroundPaint);
		}

		if (toastBitmap != null && !toastBitmap.isRecycled()) {
			// The toast's top-left sits 30 % of the icon width inside the right edge and above the
			// top. At 45 % wide, the toast overhangs 15 % to the right and stays 15 % inside the
			// top.
			float glitchSize = iconRect.width() * 0.3f;
			canvas.drawBitmap(toastBitmap, iconRect.right - (int) glitchSize, iconRect.top - (int) glitchSize, statusPaint);
		}

		super.onDraw(canvas );

	}

	// Animates the toast elevation level
	public void animateToastElevation(int from, int to, final AnimationCallback callback) {
		// ObjectAnimator finds setAnimateToastElevationLevel by this property name, so renaming
		// that setter breaks the animation only at run time.
		ObjectAnimator animator = ObjectAnimator.ofInt(this, "animateToastElevationLevel", new int[] {from, to});
		animator.setDuration(toastElevationAnimationDuration);
		animator.setInterpolator(interpolator);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (callback != null)
					callback.onStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (callback != null)
					callback.onEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	public void animateProgress(int from, int to, final AnimationCallback callback) {
		// Drives setAnimateProgress by name, using the shared duration and interpolator; each
		// frame clamps to maxProgress.
		ObjectAnimator animator = ObjectAnimator.ofInt(this, "animateProgress", new int[] {from, to});
		animator.setDuration(progressAnimationDuration);
		animator.setInterpolator(interpolator);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (callback != null)
					callback.onStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (callback != null)
					callback.onEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}
	public void animateHookAlpha(int from, int to, final AnimationCallback callback) {
		ObjectAnimator hookAnimator = ObjectAnimator.ofInt(this, "animateHookAlpha", new int[] { from, to });
		// This uses a fixed 750 ms linear run, ignoring progressAnimationDuration and the
		// configured interpolator.
		hookAnimator.setDuration(750);
		hookAnimator.setInterpolator(new LinearInterpolator());
		hookAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (callback != null)
					callback.onStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (callback != null)
					callback.onEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		hookAnimator.start();
	}

	public void animateDramaPercentage(int from, int to, final AnimationCallback callback){
		ObjectAnimator animator = ObjectAnimator.ofInt(this, "animateDramaPercentage", new int[] {from, to});
		// Shares progressAnimationDuration with the progress animation but always runs linearly,
		// so the icon bands advance at a steady rate.
		animator.setDuration(progressAnimationDuration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (callback != null)
					callback.onStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (callback != null)
					callback.onEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}
}
