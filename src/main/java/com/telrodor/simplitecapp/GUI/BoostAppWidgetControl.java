/*
 * Draws a boost widget as a rounded status panel that rises from behind a base, with a
 * frame-animated icon, an optional check mark and an optional percentage readout over a progress
 * highlight. Each constructor calls readAttributes, which fills the colours from XML attributes or
 * resources and then calls updateLayout to compute the paints, rectangles and scaled bitmaps;
 * onSizeChanged runs updateLayout again. The animate methods drive the setAnimate setters through
 * ObjectAnimator property names. Each setter stores its value and invalidates, and onDraw turns
 * dramaPercentage, toastElevationLevel and progress into icon, colour and positions on every
 * frame.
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

public class BoostAppWidgetControl extends View {

    public BoostAppWidgetControl(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public BoostAppWidgetControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public BoostAppWidgetControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    private String title = "";
    private final RectF bounds = new RectF();

    private final Paint iconPaint = new Paint();
    private final Paint statusPaint = new Paint();
    private final Paint titlePaint = new Paint();
    private final Paint percentPaint = new Paint();
    private final Paint greyPaint = new Paint();
    /**
     * Title text scales linearly from baseTextSize at a 216-pixel shorter side, so updateLayout
     * computes 80 * 108 / 216 = 40 for a 108-pixel side, with a subtitle size of 20.
     */
    int referenceSize = 216;
    int baseTextSize = 80;

    private int progress = 0;
    private int maxProgress = 100;
    private int progressDuration = 1000;
    private int toastElevationLevel = 0;

    private int maxToastElevation = 100;
    private int toastElevationDuration = 250;

    private int hookAlpha = 0;

    private Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    private int titleTextSize = baseTextSize;
    private int subtitleTextSize = titleTextSize / 2;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private boolean showPercentage = false;
    private boolean showHook = false;
    private boolean initialized = false;

    private int foregroundColor = Color.WHITE;
    private int toastColor = Color.WHITE;
    private int okStatusColor = Color.WHITE;
    private int fairStatusColor = Color.WHITE;
    private int badStatusColor = Color.WHITE;
    private int titleColor = Color.WHITE;
    private int progressColor = Color.WHITE;

    /**
     * updateLayout derives the geometry from these two and not from the measured size; only
     * setSize changes them, so they stay 216 by default.
     */
    private int viewWidth = referenceSize;
    private int viewHeight = referenceSize;

    // Computed layout
    private float offsetY = 0;
    private float offsetX = 0;
    private float contentSize = 0;
    private float margin = 0;
    private float cornerRadius = 0;
    private float baseY = 0;
    private float paddingX = 0;

    private RectF baseBounds = new RectF();
    private RectF iconArea = new RectF();
    private RectF statusBounds = new RectF();
    private RectF fillBounds = new RectF();
    private RectF highlightBounds = new RectF();

    /**
     * Selects both the icon frame and the status colour in onDraw, and it is not clamped.
     */
    private int dramaPercentage = 0;

    /**
     * Thirty-one frames: indices 0 to 29 hold icons 01 to 30 and index 30 holds icon 00, which
     * onDraw shows whenever the computed index is zero or below.
     */
    private int[] iconIds = {
            R.drawable.unisys_icon_01,
            R.drawable.unisys_icon_02,
            R.drawable.unisys_icon_03,
            R.drawable.unisys_icon_04,
            R.drawable.unisys_icon_05,
            R.drawable.unisys_icon_06,
            R.drawable.unisys_icon_07,
            R.drawable.unisys_icon_08,
            R.drawable.unisys_icon_09,
            R.drawable.unisys_icon_10,
            R.drawable.unisys_icon_11,
            R.drawable.unisys_icon_12,
            R.drawable.unisys_icon_13,
            R.drawable.unisys_icon_14,
            R.drawable.unisys_icon_15,
            R.drawable.unisys_icon_16,
            R.drawable.unisys_icon_17,
            R.drawable.unisys_icon_18,
            R.drawable.unisys_icon_19,
            R.drawable.unisys_icon_20,
            R.drawable.unisys_icon_21,
            R.drawable.unisys_icon_22,
            R.drawable.unisys_icon_23,
            R.drawable.unisys_icon_24,
            R.drawable.unisys_icon_25,
            R.drawable.unisys_icon_26,
            R.drawable.unisys_icon_27,
            R.drawable.unisys_icon_28,
            R.drawable.unisys_icon_29,
            R.drawable.unisys_icon_30,
            R.drawable.unisys_icon_00
    };

    /**
     * Scaled copies that run parallel to iconIds; an entry stays null until updateLayout scales
     * it, and onDraw skips null or recycled entries.
     */
    private Bitmap[] icons = new Bitmap[iconIds.length];
    private Bitmap toastBitmap = null;
    private Bitmap checkBitmap = null;

    /**
     * Only stores the size; nothing is recomputed until updateLayout next runs, which happens in
     * onSizeChanged.
     */
    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * While showPercentage is set, onDraw overwrites title with the progress value on every frame,
     * so a title set here is not drawn.
     */
    public synchronized void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * Writes the paints directly, but the next updateLayout resets titlePaint to titleColor and
     * percentPaint to progressColor.
     */
    public synchronized void setTitleColor(int c) {
        titlePaint.setColor(c);
        percentPaint.setColor(c);
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Target of the animateDramaPercentage ObjectAnimator property; equal values are ignored so
     * that repeated frames do not invalidate.
     */
    public void setAnimateDramaPercentage(int percent) {
        if (percent != dramaPercentage) {
            this.dramaPercentage = percent;

            redraw();
        }
    }

    /**
     * Stores the colour only; updateLayout copies it into iconPaint, so it shows after the next
     * size change. The title and toast colour setters below behave the same way.
     */
    public void setWidgetForegroundColor(int color) {
        foregroundColor = color;

    }

    public void setWidgetTitleColor(int color) {
        titleColor = color;
    }

    public void setWidgetToastColor(int color) {
        toastColor = color;
    }

    public void setShowDisplayPercentage(boolean show) {
        this.showPercentage = show;
    }

    public void setShowDisplayHook(boolean show) {
        showHook = show;
    }

    /**
     * Used by animateToastElevation and animateProgress when they start an animator; the hook and
     * drama animations use a linear interpolator instead.
     */
    public void setAnimationInterpolator(Interpolator i) {
        this.interpolator = i;

    }

    public void setTitleTypeFace(Typeface typeface) {
        this.typeface = typeface;

    }

    /**
     * updateLayout recomputes titleTextSize from the view size, so this value lasts only until the
     * next layout.
     */
    public void setTitleTextSize(int size) {
        this.titleTextSize = size;

    }

    public void setAnimateHookAlpha(int alpha) {
        if (alpha != hookAlpha) {
            hookAlpha = alpha;
            redraw();
        }
    }

    /**
     * Clamps to maxProgress after the inequality check, so 150 stores 100; values below zero pass
     * through unchanged.
     */
    public void setAnimateProgress(int progress) {
        if (progress != this.progress) {
            this.progress = Math.min(progress, maxProgress);
            redraw();
        }
    }

    public int getAnimateProgress() {
        return this.progress;
    }

	public void setProgressAnimationDuration(int duration) {
		this.progressDuration = duration;

	}

    /**
     * Clamps to maxToastElevation; onDraw raises the status panel by this fraction of the icon
     * area height.
     */
    public void setAnimateToastElevationLevel(int level) {
        if (level != this.toastElevationLevel) {
            this.toastElevationLevel = Math.min(level, maxToastElevation);
            redraw();
        }
    }

	public void setToastElevationAnimationDuration(int duration) {
		this.toastElevationDuration = duration;

	}

    /**
     * Recomputes text sizes, paints, the fixed rectangles and the scaled bitmaps from viewWidth,
     * viewHeight and the stored colours. It must run after those change and before onDraw relies
     * on iconArea or the bitmaps.
     */
    private void updateLayout() {

        // The multiplication comes before the integer division, so a 300-pixel shorter side gives
        // 24000 / 216 = 111, truncated.
        titleTextSize = baseTextSize * Math.min(viewWidth, viewHeight) / referenceSize;
        subtitleTextSize = titleTextSize / 2;

        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(foregroundColor);
        statusPaint.setAntiAlias(true);
        statusPaint.setStyle(Paint.Style.FILL);
        statusPaint.setColor(toastColor);

        titlePaint.setTextSize(titleTextSize);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(typeface);
        titlePaint.setColor(titleColor);

        percentPaint.setTextSize(subtitleTextSize);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setAntiAlias(true);
        percentPaint.setTypeface(typeface);
        percentPaint.setColor(titleColor);

        greyPaint.setStyle(Paint.Style.FILL);
        greyPaint.setAntiAlias(true);
        greyPaint.setColor(Color.GRAY);

        // Reassigns percentPaint to progressColor, overriding the titleColor set above, so the
        // percent sign and the progress highlight are drawn in progressColor.
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setAntiAlias(true);
        percentPaint.setColor(progressColor);

        // Centres content along the longer side, e.g. a 216x300 view gives offsetY = 42. The
        // offset along the shorter side is reset to 0.
        if (viewHeight >= viewWidth) {
            offsetY = ((float) viewHeight - (float) viewWidth) / 2f;
            offsetX = 0;
        } else {
            offsetY = 0;
            offsetX = ((float) viewWidth - (float) viewHeight) / 2f;
        }

        contentSize = Math.min(viewHeight, viewWidth) * 0.85f;

        // layout
        baseY = ((int) Math.ceil(offsetY)) + 1.3f * contentSize;
        cornerRadius = contentSize * 0.1f;

        // The base is the bottom quarter of a contentSize-tall band starting at baseY, from 0.75
        // to 1.0 of contentSize.
        baseBounds.set(paddingX + offsetX, baseY + contentSize * 0.75f, contentSize + offsetX, baseY + contentSize);

        // The icon area spans 0.2 to 0.9 of contentSize below baseY, so its height is 0.7 *
        // contentSize, 128.52 for a 216 side; onDraw uses that height as the full elevation and
        // progress range.
        iconArea.set(paddingX + offsetX, baseY + contentSize * 0.2f, contentSize + offsetX, baseY + contentSize * 0.9f);

        // scale the bitmaps to the icon area
        if(iconArea.width() > 0 && iconArea.height() > 0){
	        for (int i = 0; i < iconIds.length; i++) {
	            Drawable d = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), iconIds[i]);
	            if (d != null) {
	                int width = d.getIntrinsicWidth();
	                int height = d.getIntrinsicHeight();
	                float factor;
	
	                // Keeps the drawable's aspect ratio while matching the icon area width: a
	                // 100x50 drawable in a 183.6-wide area becomes 183x91.
	                factor = (float) height / (float) width;
	
	                width = (int) (iconArea.width() * 1);
	                height = (int) (factor * iconArea.width() * 1);
	
	                // The cast requires each resource to be a BitmapDrawable; any other drawable
	                // type throws ClassCastException here.
	                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
	                if (bitmap != null) {
	                    if (width > 0 && height > 0) {
	                    	try {
	                    		icons[i] = Bitmap.createScaledBitmap(bitmap, width, height, true);
	                    	} catch (OutOfMemoryError e) {
	                    		// this icon is left out when memory runs short
	                    	}
	                    }
	                }
	            }
	        }
	        
	        Drawable d = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.check);
	        if(d != null){
	        	// The check mark is a square 0.7 of the icon area width, 128 pixels for a 216
	        	// side.
	        	int width = (int) (iconArea.width() * 0.7f);
	            int height = (int) (iconArea.width() * 0.7f);
	            
	            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
	            if (bitmap != null) {
	                if (width > 0 && height > 0) {
	                	checkBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	                }
	            }
	        }
	        
	        d = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.app_icon_toast);
	        if(d != null){
		        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		        // The toast bitmap is a square 0.45 of the icon area width, 82 pixels for a 216
		        // side.
		        int width = (int) (iconArea.width() * 0.45f);
		        if (bitmap != null) {
		            if (width > 0){
		            	toastBitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
		            }
		        }
	        }
        }
    }

    /**
     * Runs from each constructor. It reads styled attributes by index (0 foreground colour, 2
     * title colour, 4 title, 1 toast colour) and falls back to colour resources for any attribute
     * that is absent. The progress and status colours come from resources alone.
     */
    public void readAttributes(AttributeSet attrs, int defStyle) {
        initialized = true;

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoostAppWidgetControl, defStyle, 0);
	    Resources res = getResources();

	    // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
	    // colour in XML fails construction.
	    String col = a.getString(0);
	    if (col == null) {
	        foregroundColor = res.getColor(R.color.boost_app_widget_default_foreground);
	    } else {
	        foregroundColor = Color.parseColor(col);
	    }
	
	    col = a.getString(2);
	    if (col == null) {
	        titleColor = res.getColor(R.color.boost_app_widget_default_title);
	    } else {
	        titleColor = Color.parseColor(col);
	    }
	
	    String t = a.getString(4);
	    if (t != null) {
	        title = t;
	    }
	
	    col = a.getString(1);
	    if (col == null) {
	        toastColor = res.getColor(R.color.boost_app_widget_default_ok_status);
	    } else {
	        toastColor = Color.parseColor(col);
	    }
	
	    col = a.getString(1);
	    if (col == null) {
	        toastColor = res.getColor(R.color.boost_app_widget_default_ok_status);
	    } else {
	        toastColor = Color.parseColor(col);
	    }
	
	    progressColor = res.getColor(R.color.boost_app_widget_default_progress);
	    okStatusColor = res.getColor(R.color.boost_app_widget_default_ok_status);
	    fairStatusColor = res.getColor(R.color.boost_app_widget_default_fair_status);
	    badStatusColor = res.getColor(R.color.boost_app_widget_default_bad_status);

        // The TypedArray is recycled before updateLayout, which needs only the copied colours, so
        // the paints and bitmaps exist before the first draw.
        a.recycle();
        updateLayout();
    }

    /**
     * Accepts the parent's offered size, or the suggested minimum when unspecified, without
     * forcing a square, and records it in bounds for onSizeChanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minw = getSuggestedMinimumWidth();
        final int minh = getSuggestedMinimumHeight();

        int w = getDefaultSize(minw, widthMeasureSpec);
        int h = getDefaultSize(minh, heightMeasureSpec);
        if (w == 0) w = widthMeasureSpec;
        if (h == 0) h = heightMeasureSpec;
        int dim = Math.min(w, h);

        setMeasuredDimension(w, h);
        bounds.set(0f, 0f, w, h);
    }


    /**
     * Pins the layout params to the measured pixel size, then reruns updateLayout. That geometry
     * still reads viewWidth and viewHeight, so w and h reach it only through setSize.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = (int) bounds.width();
            params.height = (int) bounds.height();
            setLayoutParams(params);
        }

        updateLayout();
    }

    /**
     * ObjectAnimator finds setAnimateToastElevationLevel by reflection from the property name, so
     * renaming that setter stops the animation. The callback may be null; onEnd also fires after a
     * cancel, because the animator reports an end after a cancel. animateProgress below follows
     * the same pattern with progressDuration.
     */
    public void animateToastElevation(int startLevel, int endLevel, final AnimatorCallback callback) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "animateToastElevationLevel", startLevel, endLevel);
        animation.setDuration(toastElevationDuration);
        animation.setInterpolator(interpolator);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    public void animateProgress(int progress, int progress2, final AnimatorCallback callback) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "animateProgress", progress, progress2);
        animation.setDuration(progressDuration);
        animation.setInterpolator(interpolator);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    /**
     * Drives setAnimateHookAlpha over a fixed 750 ms with a linear interpolator, ignoring the
     * configured duration and interpolator.
     */
    public void animateHookAlpha(int progress, int progress2, final AnimatorCallback callback) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "animateHookAlpha", progress, progress2);
        animation.setDuration(750);
        animation.setInterpolator(new LinearInterpolator());
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    public void animateDramaPercentage(int progress, int progress2, final AnimatorCallback callback) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "animateDramaPercentage", progress, progress2);
        animation.setDuration(progressDuration);
        animation.setInterpolator(new LinearInterpolator());
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    public synchronized void redraw() {
        invalidate();
    }

    /**
     * Draws back to front: the status panel, the hook, the progress highlight and percentage, then
     * the base and icon area over the panel's lower part, then the icon, and the toast bitmap
     * last.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {

        int iconIndex = iconIds.length;
        // Maps dramaPercentage to a frame by dividing by 3.33 and truncating: 50 gives 15, and 100
        // gives 30, which the next line clamps to 29.
        iconIndex = (int) (this.dramaPercentage / 3.33f);
        
        iconIndex = iconIndex > iconIds.length - 2 ? iconIds.length - 2 : iconIndex;

        // Zero and negative indices select index 30, the icon 00 frame; a dramaPercentage from 0
        // to 3 lands here.
        if(iconIndex <= 0){
        	iconIndex = 30;
        }
        float maxH = iconArea.height();

        // Elevation is a share of the icon area height: level 50 with maxH 128.52 lifts the panel
        // top 64.26 above baseY.
        float transY = ((float) maxH * (float) toastElevationLevel / (float) maxToastElevation);
        statusBounds.set(paddingX + offsetX, baseY - transY, contentSize + offsetX, baseY + contentSize * 0.3f);

        fillBounds.set(paddingX + offsetX, baseY - transY, contentSize + offsetX, baseY + contentSize);

        // status level picks the status color
        long progress = Math.round((this.dramaPercentage));
        // The same truncated division picks the colour band. A dramaPercentage below 30 gives ok,
        // 30 to 66 gives fair, and 67 and up gives bad (66 / 3.33 = 19.8, 67 / 3.33 = 20.1).
        int statusLevel = (int)((long)progress / 3.33f);
        
        if (statusLevel <= 8) {
            statusPaint.setColor(okStatusColor);
	    }
	    else if(statusLevel <= 19){
	        statusPaint.setColor(fairStatusColor);
	    }
	    else{
	        statusPaint.setColor(badStatusColor);
	    }

        // The base and icon area drawn later cover the panel from baseY + 0.2 * contentSize down,
        // leaving only the part above that visible.
        canvas.drawRoundRect(statusBounds, cornerRadius, cornerRadius, statusPaint);

        //draw hook
        if (showHook && checkBitmap != null && !checkBitmap.isRecycled()) {
            canvas.drawBitmap(checkBitmap,
                    statusBounds.left + (int) (statusBounds.width() * 0.15f),
                    statusBounds.top + (int) (statusBounds.width() * 0.1f),
                    statusPaint
            );
        }

        // draw percentage
        if (showPercentage) {
            int p = getAnimateProgress();

            float progHeight = (float) p * (float) maxH / (float) maxProgress;

            // A highlight appears only when the progress share of maxH exceeds the unraised part:
            // maxH 128.52, transY 64.26 and progress 80 give 102.82 - 64.26 = 38.56 pixels above
            // the icon area top.
            progHeight = progHeight - (maxH - transY);
            if (progHeight > 0) {

                highlightBounds.set(paddingX + offsetX,
                        iconArea.top - progHeight,
                        contentSize + offsetX,
                        iconArea.top
                );
                canvas.drawRect(highlightBounds, percentPaint);
            }

            // draw percent
            title = String.valueOf(p);

            if (!TextUtils.isEmpty(this.title)) {

                float w2 = percentPaint.measureText("%");
                // Centres the number alone in the panel, with its baseline at the panel height /
                // 1.7 below the panel top; the percent sign follows to its right.
                float x = (int) statusBounds.left + ((statusBounds.width() / 2f) - (titlePaint.measureText(title) / 2f));
                float y = (int) statusBounds.top + (statusBounds.height() / 1.7f);
                // ascent is negative, so this is the ascent's size less the descent; the percent
                // sign is raised by half of it.
                float h2 = Math.abs(titlePaint.descent() + titlePaint.ascent());

                canvas.drawText(title, x, y, titlePaint);
                canvas.drawText("%", x + titlePaint.measureText(title),
                        y - h2 / 2f,
                        percentPaint);

            }
        }
        // draw base
        canvas.drawRoundRect(baseBounds, cornerRadius, cornerRadius, iconPaint);
	    canvas.drawRect(iconArea, iconPaint);

        // draw icon
	    if(icons != null && icons.length > iconIndex){
		    if (icons[iconIndex] != null && !icons[iconIndex].isRecycled()) {
		        canvas.drawBitmap(icons[iconIndex],
		                iconArea.left,
		                iconArea.top + (int) ((float) iconArea.height() * 0.1f),
		                iconPaint
		        );
		    }
	    }

        // draw Toast
        if (toastBitmap != null && !toastBitmap.isRecycled()) {
            // The toast's top-left corner sits 0.3 of the area width above and to the left of the
            // area's top-right corner, so the 0.45-wide bitmap extends 0.15 past the right edge
            // and 0.15 down into the area.
            float size = iconArea.width() * 0.3f;
            canvas.drawBitmap(toastBitmap,
                    iconArea.right - (int) size,
                    iconArea.top - (int) size,
                    statusPaint
            );
        }


        super.onDraw(canvas);
    }

    public interface AnimatorCallback {
        void onStart();

        void onEnd();
    }

}
