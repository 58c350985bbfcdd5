/*
 * Draws a circular progress view: a full background ring, plus three arcs on one bounding box that
 * start at the top and sweep clockwise in proportion to their value over progressMax, plus an
 * optional centered title, percent sign and subtitle. loadAttributes reads colors, texts and
 * stroke width from XML, then builds the paints in initPaints. Most setters only store fields, so
 * their effect shows once initPaints runs again. Values change through setProgress1/2/3 or through
 * ObjectAnimators on the progress1 and progress3 properties, and shared cancel flags silence the
 * animator callbacks.
 */
package com.telrodor.simplitecapp.GUI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.nero.tuneitup.R;

public class CircularProgressBar extends View {

    private String title = "";
    private String subTitle = "";

    /**
     * Interface to listen for changes on the progres value.
     *
     */
    public interface ProgressListener {

        /**
         * onProgressStart fires when an animation begins, onProgressUpdate fires on each animation
         * frame with the current value, and onProgressEnd fires after the final value is set. None
         * of them fires while the matching cancel flag is set.
         */
        void onProgressStart();
        void onProgressUpdate(int progress);
        void onProgressEnd();
    }

    /**
     * The width in pixels of the StrokeWitdh bar.
     */
    private int strokeWidth = 20;

    /**
     * The bounding box around the pie.
     */
    private final RectF progressBounds = new RectF();
    // P-Paint 1 = top ring
    // P-Paint 2 = medium ring
    // P-Paint 3 = bottom ring

    /**
     * The paints for the progress rings.
     */
    private final Paint progress1Paint = new Paint();

    private final Paint progress2Paint = new Paint();

    private final Paint progress3Paint = new Paint();

    /**
     * The paint for the background.
     */
    private final Paint backgroundPaint = new Paint();


    private final Paint titlePaint = new Paint();
    private final Paint subtitlePaint = new Paint();
    /**
     * Draws the "%" sign after the title, at half the title size and in the title color.
     */
    private final Paint percentPaint = new Paint();
    /**
     * The current progress.
     */
    private int progress3Value = 0;

    /**
     * Each setter caps these values at progressMax but does not bound them from below.
     */
    private int progress2Value = 0;
    private int progress1Value = 0;

    /**
     * State
     */
    private boolean progress3Running = false;
    private boolean progress2Running = false;
    private boolean progress1Running = false;
    /**
     * cancelAnimations and resumeAnimations set and clear these three together. While they are
     * set, animateProgress calls return at once and animator callbacks skip notifying.
     */
    private boolean progress3Cancelled = false;
    private boolean progress2Cancelled = false;
    private boolean progress1Cancelled = false;

    /**
     * When true, the matching setProgress writes the value as the title text, so 42 becomes "42".
     */
    private boolean showProgress3Title = false;
    private boolean showProgress2Title = false;
    private boolean showProgress1Title = false;

    /**
     * The max progress.
     */
    private int progressMax = 100;

    /**
     * The animation duration.
     */
    private int progress3Duration = 1000;
    private int progress2Duration = 1000;
    private int progress1Duration = 1000;

    /**
     * The animation Delay
     */
    private long progress3Delay = 00;
    private long progress2Delay = 00;
    private long progress1Delay = 00;

    /**
     * Cap style.
     */
    private Paint.Cap capStyle = Paint.Cap.BUTT;

    /**
     * Title, prozentsign and subtitle styles
     */
    private Typeface titleTypeface = Typeface.create("Roboto-Thin", Typeface.NORMAL);
    private Typeface subtitleTypeface = Typeface.create("Roboto-Thin", Typeface.BOLD);

    /**
     * Title, prozentsign and subtitle sizes
     */
    private int titleTextSize = 30;
    /**
     * Derived as half the title size. initPaints recomputes it, so a later setTitleTextSize
     * changes it too: 30 gives 15, and 31 also gives 15 by integer division.
     */
    private int percentTextSize = titleTextSize/2;
    private int subtitleTextSize = 20;

    /**
     * Animation interpolator
     */
    private Interpolator animationInterpolator = new LinearInterpolator();

    /**
     * When true, a raised "%" is drawn directly after the title.
     */
    private boolean showDisplayPercentage = false;

    /**
     * Colors.
     */
    private int progressBackgroundColor = 0xFFFFFFFF;
    private int progress1Color = 0xFFFFFFFF;
    private int progress2Color = 0xFFFFFFFF;
    private int progress3Color = 0xFFFFFFFF;
    private int titleColor = 0xFFFFFFFF;
    private int subtitleColor = 0xFFFFFFFF;

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    /**
     * With no attribute set, loadAttributes still resolves default colors from resources and
     * builds the paints.
     */
    public CircularProgressBar(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    /**
     * Like the other plain setters below, this only stores the value. The paint uses it after
     * initPaints runs, which happens in loadAttributes and animateProgress1 but not in
     * animateProgress3.
     */
    public void setProgressBackgroundColor(int color) {
        progressBackgroundColor = color;
    }

    public void setProgressTitleColor(int color) {
        titleColor = color;
    }

    public void setProgressSubtitleColor(int color){
        subtitleColor = color;
    }

    public void setProgress1Color(int color){ progress1Color = color; }

    public void setProgress2Color(int color){
        progress2Color = color;
    }

    public void setProgress3Color(int color){
        progress3Color = color;
    }

    public void setShowDisplayPercentage(boolean showPercentage){
        showDisplayPercentage = showPercentage;
    }

    public void setAnimationInterpolator(Interpolator i){
        animationInterpolator = i;
    }

    public void setTitleTypeFace(Typeface t){
        titleTypeface = t;
    }

    public void setSubtitleTypeFace(Typeface t){
        subtitleTypeface = t;
    }

    public void setTitleTextSize(int s){
        titleTextSize = s;
    }

    public void setSubtitleTextSize(int s){
        subtitleTextSize = s;
    }

    public void setCapStyle(Paint.Cap c){
        capStyle = c;
    }

    /**
     * Set the max progress.
     */
    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }
    public int getProgressMax()
    {
        return progressMax;
    }

    /**
     * The value is capped at progressMax, so with a max of 100 a call with 150 stores 100. The
     * inequality check uses the raw argument, so calling with 150 again still redraws. When the
     * ring shows its value as the title, setTitle does the invalidation; otherwise refresh does.
     * ObjectAnimator calls this method through the property name progress1.
     */
    public void setProgress1(int progress) {
        if (progress1Value != progress) {
            progress1Value = Math.min(progress, progressMax);
            if (showProgress1Title){
                this.setTitle(Integer.toString(progress1Value));
            } else {
                refresh();
            }
        }
    }
    public int getProgress1() {
        return progress1Value;
    }

    /**
     * Follows the same capping and redraw rules as setProgress1.
     */
    public void setProgress2(int progress) {
        if (progress2Value != progress) {
            progress2Value = Math.min(progress, progressMax);
            if (showProgress2Title){
                this.setTitle(Integer.toString(progress2Value));
            } else {
                refresh();
            }
        }
    }
    public int getProgress2() {
        return progress2Value;
    }

    /**
     * Follows the same rules as setProgress1; animateProgress3 drives it through the property name
     * progress3.
     */
    public void setProgress3(int progress) {
        if (progress3Value != progress) {
            progress3Value = Math.min(progress, progressMax);
            if (showProgress3Title){
                this.setTitle(Integer.toString(progress3Value));
            } else {
                refresh();
            }
        }
    }

    /**
     * @return The progress value.
     */
    public int getProgress3() {
        return progress3Value;
    }

    public boolean getIsProgress1Running(){
        return progress1Running;
    }

    public boolean getIsProgress2Running()
    {
        return progress2Running;
    }

    public boolean getIsProgress3Running(){
        return progress3Running;
    }

    /**
     * Set the animation duration.
     */
    public void setProgress3AnimationDuration(int progress3Duration) {
        this.progress3Duration = progress3Duration;
    }

    public void setProgress2AnimationDuration(int progress2Duration){
        this.progress2Duration = progress2Duration;
    }

    public void setProgress1AnimationDuration(int progress1Duration){
        this.progress1Duration = progress1Duration;
    }

    /**
     * Set the animation delay.
     */
    public void setProgress3AnimationDelay(long progress3Delay) {
        this.progress3Delay = progress3Delay;
    }

    public void setProgress2AnimationDelay(long progress2Delay){
        this.progress2Delay = progress2Delay;
    }

    public void setProgress1AnimationDelay(long progress1Delay){
        this.progress1Delay = progress1Delay;
    }

    public void setShowProgress3Title(boolean showProgress3Title){
        this.showProgress3Title = showProgress3Title;
    }

    public void setShowProgress1Title(boolean showProgress1Title){
        this.showProgress1Title = showProgress1Title;
    }

    public void setStrokeWidth(int strokeWidth){
        this.strokeWidth = strokeWidth;
    }

    /**
     * Copies the stored colors, sizes, typefaces, stroke width and cap style into the paints. The
     * background paint and all three ring paints stroke with the same width on the same oval, so
     * the arcs overlap on one circle. Changes made through the plain setters are drawn only after
     * this runs.
     */
    private void initPaints() {

        percentTextSize = titleTextSize/2;

        backgroundPaint.setColor(progressBackgroundColor);
        titlePaint.setColor(titleColor);
        subtitlePaint.setColor(subtitleColor);
        percentPaint.setColor(titleColor);

        progress3Paint.setAntiAlias(true);
        progress3Paint.setStyle(Paint.Style.STROKE);
        progress3Paint.setStrokeWidth(strokeWidth);
        progress3Paint.setStrokeCap(capStyle);
        progress3Paint.setColor(progress3Color);

        progress2Paint.setAntiAlias(true);
        progress2Paint.setStyle(Paint.Style.STROKE);
        progress2Paint.setStrokeWidth(strokeWidth);
        progress2Paint.setStrokeCap(capStyle);
        progress2Paint.setColor(progress2Color);

        progress1Paint.setAntiAlias(true);
        progress1Paint.setStyle(Paint.Style.STROKE);
        progress1Paint.setStrokeWidth(strokeWidth);
        progress1Paint.setStrokeCap(capStyle);
        progress1Paint.setColor(progress1Color);

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        titlePaint.setTextSize(titleTextSize);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(titleTypeface);

        percentPaint.setTextSize(percentTextSize);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setAntiAlias(true);
        percentPaint.setTypeface(titleTypeface);

        subtitlePaint.setTextSize(subtitleTextSize);
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTypeface(subtitleTypeface);
    }



    /**
     * Load the attributes of the view
     *   @param attrs            The attribute set.
     *   @param defStyle         The style.
     */
    public void loadAttributes(AttributeSet attrs, int defStyle) {

        // Render this view in a software layer
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        // Even with a null attribute set, the array still resolves defStyle and theme values. Any
        // read below may return null, and each color then falls back to a resource.
        TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.CircularProgressBar, defStyle, 0);
        Resources resources = getResources();
        // Colors are read as strings and parsed by Color.parseColor, which accepts forms such as
        // "#RRGGBB" and "#AARRGGBB" and throws IllegalArgumentException on a string it cannot
        // read.
        String backgroundColor = a.getString(3);
        if (backgroundColor == null) {
            progressBackgroundColor = resources.getColor(R.color.circular_progress_default_background);
        } else {
            progressBackgroundColor = Color.parseColor(backgroundColor);
        }

        String titleText = a.getString(5);
        if (titleText == null) {
            titleColor = resources.getColor(R.color.circular_progress_default_title);
        } else {
            titleColor = Color.parseColor(titleText);
        }

        String subtitleText = a.getString(7);
        if (subtitleText == null) {
            subtitleColor = resources.getColor(R.color.circular_progress_default_subtitle);
        } else {
            subtitleColor = Color.parseColor(subtitleText);
        }

        // Title and subtitle keep their empty defaults when unset, and an empty title suppresses
        // all text in onDraw.
        String titleString = a.getString(4);
        if (titleString != null) {
            title = titleString;
        }

        String subTitleString = a.getString(6);
        if (subTitleString != null) {
            subTitle = subTitleString;
        }

        String progressColor3 = a.getString(2);
        if (progressColor3 == null) {
            progress3Color = resources.getColor(R.color.circular_progress3_default);
        } else {
            progress3Color = Color.parseColor(progressColor3);
        }

        String progressColor2 = a.getString(1);
        if (progressColor2 == null) {
            progress2Color = resources.getColor(R.color.circular_progress2_default);
        } else {
            progress2Color = Color.parseColor(progressColor2);
        }

        String progressColor1 = a.getString(0);
        if (progressColor1 == null) {
            progress1Color = resources.getColor(R.color.circular_progress1_default);
        } else {
            progress1Color = Color.parseColor(progressColor1);
        }

        // The stroke width is a plain pixel integer that defaults to the current value of 20.
        strokeWidth = a.getInt(8, strokeWidth);

        a.recycle();

        // The paints are built last so they pick up every value read above.
        initPaints();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The background is a full 360 degree oval drawn first, so the progress arcs paint over
        // it.
        canvas.drawArc(progressBounds, 0, 360, false, backgroundPaint);

        int progress1 = getProgress1();
        float angle1 = 0f;
        // Each sweep is value over max times 360, so 25 of 100 gives 90 degrees. With a max of 0
        // or less, every sweep stays 0 instead of dividing by that max.
        if (getProgressMax() > 0)
            angle1 = ((float)progress1 / (float)getProgressMax() * 360.0f);
        int progress2 = getProgress2();
        float angle2 = 0f;
        if (getProgressMax() > 0)
            angle2 = ((float)progress2 / (float)getProgressMax() * 360.0f);
        int progress3 = getProgress3();
        float angle3 = 0f;
        if (getProgressMax() > 0)
            angle3 = ((float)progress3 / (float)getProgressMax() * 360.0f);

        // Each arc starts at 270 degrees, the top of the circle, and sweeps clockwise. Because
        // they are drawn in the order 3, 2, 1 on the same bounds, ring 1 covers the others where
        // they overlap: ring 1 at 50% hides the first half of ring 3 at 80%.
        canvas.drawArc(progressBounds, 270, angle3, false, progress3Paint);
        canvas.drawArc(progressBounds, 270, angle2, false, progress2Paint);
        canvas.drawArc(progressBounds, 270, angle1, false, progress1Paint);

        if (!TextUtils.isEmpty(title)) {

            float percentWidth = 0.0f;

            if (showDisplayPercentage) {
                String displayPercent = "%";
                percentWidth = percentPaint.measureText(displayPercent);
            }

            // x centers the title on its measured width, and y puts the baseline at mid-height.
            int x = (int) (getMeasuredWidth() / 2 - (titlePaint.measureText(title)/2.0f));
            int y = (getMeasuredHeight() / 2);
            // ascent is negative and descent positive, so the absolute value of their sum is
            // ascent size minus descent size: an ascent of -28 and a descent of 7 give 21.
            float textHeight = Math.abs(titlePaint.descent() + titlePaint.ascent());

            // Correct y height when only title is displayed
            if (TextUtils.isEmpty(subTitle)) {
                // With no subtitle, lowering the baseline by half the text height centers the
                // title vertically.
                y += textHeight/2.0f;
            }

            canvas.drawText(title, x, y, titlePaint);
            if (showDisplayPercentage) {
                // The percent sign starts where the title's measured width ends and sits half a
                // text height higher.
                canvas.drawText("%", x+ titlePaint.measureText(title), y-(textHeight/2.0f), percentPaint);
            }

            // The subtitle baseline is one text height below the title's. It is centered the same
            // way and drawn even when empty, which draws nothing.
            int subY = (int) (y + (1.0f)*textHeight);
            int subX = (int) (getMeasuredWidth()/2 - (subtitlePaint.measureText(subTitle)/2.0f));
            canvas.drawText(subTitle, subX, subY, subtitlePaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two sizes the parent offers so the view is square, then adds a
        // stroke width on every side. For 200 by 300 with stroke 20, the view measures 240 by 240
        // and the bounds run from 20 to 220, keeping the centered stroke inside the view.
        final int minValue = Math.min(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        setMeasuredDimension(minValue + 2 * strokeWidth, minValue + 2 * strokeWidth);

        progressBounds.set(strokeWidth, strokeWidth, minValue + strokeWidth, minValue + strokeWidth);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sets the layout params to the bounds size, without the stroke margin (200 in the example
        // above). setLayoutParams then requests a new layout pass.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = (int) progressBounds.width();
        layoutParams.height = (int) progressBounds.height();
        setLayoutParams(layoutParams);
    }

    /**
     * Skipped entirely while cancelled. initPaints runs first, so colors or a stroke set through
     * setters show. The animator calls setProgress1 on each frame from start to end, after
     * progress1Delay and over progress1Duration.
     */
    public void animateProgress1(int start, final int end, final ProgressListener listener){
        if(!progress1Cancelled) {
            initPaints();
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress1", start, end);
            animator.setStartDelay(progress1Delay);
            animator.setDuration(progress1Duration);
            animator.setInterpolator(animationInterpolator);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (!progress1Cancelled) {
                        progress1Running = true;
                        if (listener != null) {
                            listener.onProgressStart();
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Setting end explicitly makes the ring finish exactly there. The running flag
                    // is cleared even when cancelled, so getIsProgress1Running returns false after
                    // any end.
                    if(!progress1Cancelled) {
                        setProgress1(end);
                        if (listener != null) {
                            listener.onProgressEnd();
                        }
                    }
                    progress1Running = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Reports the value setProgress1 stored for this frame, already capped at
                    // progressMax.
                    if (!progress1Cancelled && listener != null){
                        listener.onProgressUpdate(getProgress1());
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Works like animateProgress1 but skips initPaints, so paint changes from setters show only
     * after something else rebuilds the paints.
     */
    public void animateProgress3(int start, final int end, final ProgressListener listener){
        if(!progress3Cancelled) {
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress3", start, end);
            animator.setStartDelay(progress3Delay);
            animator.setDuration(progress3Duration);
            animator.setInterpolator(animationInterpolator);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (!progress3Cancelled) {
                        progress3Running = true;
                        if (listener != null) {
                            listener.onProgressStart();
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if(!progress3Cancelled) {
                        setProgress3(end);
                        if (listener != null) {
                            listener.onProgressEnd();
                        }
                    }
                    progress3Running = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (!progress3Cancelled && listener != null){
                        listener.onProgressUpdate(getProgress3());
                    }
                }
            });
            animator.start();
        }
    }
    
    /**
     * The flags are what act on animators started above: their start, end and update callbacks
     * skip notifying and skip the final setProgress. animateProgress calls also return without
     * starting anything until resumeAnimations.
     */
    public void cancelAnimations() {
        this.clearAnimation();
        progress3Cancelled = true;
        progress2Cancelled = true;
        progress1Cancelled = true;
    }

    /**
     * True if any flag is set. Since the two methods around it change all three together, this
     * matches each single flag.
     */
    public boolean getCancelState()
    {
        return progress3Cancelled || progress2Cancelled || progress1Cancelled;
    }

    public void resumeAnimations() {
        this.clearAnimation();
        progress3Cancelled = false;
        progress2Cancelled = false;
        progress1Cancelled = false;
    }

    /**
     * Being synchronized, this shares the view's monitor with onDraw and the title setters.
     */
    public synchronized void refresh() {
        invalidate();
    }

    public synchronized void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public synchronized void setSubTitle(String subTitle){
        this.subTitle = subTitle;
        invalidate();
    }

    /**
     * Unlike setProgressSubtitleColor, this updates the paint directly and redraws, so no
     * initPaints call is needed.
     */
    public synchronized void setSubTitleColor(int color){
        subtitleColor = color;
        subtitlePaint.setColor(color);
        invalidate();
    }

    /**
     * Updates both the title paint and the percent paint, since the percent sign uses the title
     * color.
     */
    public synchronized void setTitleColor(int color){
        titleColor = color;
        titlePaint.setColor(color);
        percentPaint.setColor(color);
        invalidate();
    }

    public String getTitle(){
        return title;
    }
}
