/*
 * Drives an animated status strip with three panels: a small status bar, a progress panel and a
 * big result panel, chosen by setState with 0 to 3. Calling setState(2) grows the progress panel,
 * and the end of that grow starts animateProgress, which sizes the foreground bar and percentage
 * text from ProgressPacer rates and delays. Each step's end starts the next until progress reaches
 * 100; then setState(3) shows the result panel and plays a color animation. The result panel then
 * shrinks, the view returns to the small GOOD state and the icon plays a translate animation. The
 * boolean stage flags are shared by the listener callbacks and choose which branch each animation
 * end takes, while events such as "ProgressAnimationFinished" go to the EventDispatcher.
 */
package com.telrodor.simplitecapp.GUI;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.util.ProgressPacer;
import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The view registers itself on the property animators it builds and on the icon's view animation,
 * so the two onAnimationStart and onAnimationEnd pairs below act as the transitions of the
 * sequence.
 */
public class OverheadActionView extends RelativeLayout 
    implements Animator.AnimatorListener, Animation.AnimationListener {
  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// CONSTANTS
  public static enum Status {NOTHING, BAD, NORMAL, GOOD}

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// MEMBERS
  private final Handler uiHandler = new Handler();
  /**
   * Used only to delay tasks, which then hop to uiHandler.
   */
  private final ScheduledExecutorService scheduler = newScheduler();
  private EventDispatcher listener = null;
  private Context context = null;
  private FragmentHost statusListener = null;
  private Status status = null;

  private int smallHeight = 0;
  /**
   * Pixel height of the progress and result panels, and also the full-scale height of the progress
   * bar: 100 percent maps to bigHeight.
   */
  private int bigHeight = 0;
  private boolean refreshVisible = true;
  /**
   * Set when the progress panel's grow animation starts; together with progressCounting it tells
   * onAnimationEnd whether to start the counting steps or continue them.
   */
  private boolean progressRunning = false;
  /**
   * Set when the result panel's shrink starts; the end of that shrink moves the view back to the
   * small GOOD state.
   */
  private boolean colorFadingIn = false;
  /**
   * Set by the first counting step and cleared, with progressRunning, when the final step ends.
   */
  private boolean progressCounting = false;
  /**
   * True from startColorAnimation until the color animator's end schedules the shrink.
   */
  private boolean colorAnimating = false;
  /**
   * Set by animateAlpha for fades; while fadingIn or fadingOut is set, an animator start swaps the
   * list for its snapshot instead of hiding the small name.
   */
  private boolean fadingIn = false;
  private boolean fadingOut = false;
  private boolean footerShown = true;
  /**
   * Set when an animation hides the small name and cleared by the end handler that shows it again,
   * so each hide pairs with one show.
   */
  private boolean textHidden = false;
  /**
   * While true, onAnimationEnd returns at once and startColorAnimation does nothing, which halts
   * the chain; setState(2) clears it.
   */
  private boolean stopped = false;
  private boolean countingEnabled = false;
  /**
   * Latest progress in percent given by the caller; only the counting steps read it.
   */
  private double progress = 0.0;
  /**
   * Pixels per percent, e.g. bigHeight 200 gives 2.0.
   */
  private float progressScale = 0.0f;
  private int startHeight = 0;
  private int currentHeight = 0;
  private ProgressPacer calculator = null;
  /**
   * Set by a step that saw progress at 100 or more; when that step's height animator ends, the run
   * finishes.
   */
  private boolean progressComplete = false;
  /**
   * Rebuilt for each counting step; only the height animator reports to this view, so its end
   * alone drives the next step.
   */
  private ValueAnimator heightAnimator = null;
  private ValueAnimator progressAnimator = null;
  private View smallView = null;
  private View bigView = null;
  /**
   * Snapshot of the list container shown while the list is hidden; the previous bitmap is recycled
   * before a new snapshot is taken.
   */
  private Bitmap footerBitmap = null;
  private RelativeLayout smallLayout = null;
  private ImageView smallIcon = null;
  private TextView smallName = null;
  private RelativeLayout progressLayout = null;
  private RelativeLayout progressForeground = null;
  private TextView progressPercentage = null;
  private RelativeLayout bigLayout = null;
  private TextView bigResult = null;
  private View listAnimationHelper = null;
  private View footerDarker = null;
  private AnimRelativeLayout listContainer = null;
  private ImageView actionbarRefresh = null;
  private String defaultName = "";
  private String normalText = "";
  private String badText = "";
  private String goodText = "";
  /**
   * Second text given to setResult; when it is non-empty, the result panel first shows a checkmark
   * and five seconds later promotes this text to goodText.
   */
  private String resultText = "";
  private int bigIconRes = 0;
  private int smallIconRes = 0;

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// CONSTRUCTION
  public OverheadActionView(Context context) {
    // Passes null attrs, so no styled attributes are read.
    this(context, null);
  }

  public OverheadActionView(Context context, AttributeSet attrs, int defStyleAttr) {
    // defStyleAttr is dropped and only attrs are used.
    this(context, attrs);
  }

  public OverheadActionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the inflated children belong to this layout and the findViewById
    // calls below can find them.
    layoutInflater.inflate(R.layout.compound_overhead_action_view, this, true);
    // Determine the height for the result state
    bigHeight = (int) getResources().getDimension(R.dimen.overhead_height2);
    // Get the views
    smallLayout = (RelativeLayout) findViewById(R.id.relLayout_overhead_action_small);
    smallIcon = (ImageView) findViewById(R.id.imageView_small_icon);
    smallName = (TextView) findViewById(R.id.textView_small_name);
    progressLayout = (RelativeLayout) findViewById(R.id.relLayout_overhead_action_progress);
    progressForeground = (RelativeLayout) findViewById(R.id.relLayout_progress_foreground);
    progressPercentage = (TextView) findViewById(R.id.textView_progress_percentage);
    bigLayout = (RelativeLayout) findViewById(R.id.relLayout_overhead_action_big);
    progressForeground
        .setBackgroundColor(context.getResources().getColor(R.color.ACTIONYELLOW));
    bigLayout
        .setBackgroundColor(context.getResources().getColor(R.color.ACTIONGREEN));
    bigResult = (TextView) findViewById(R.id.textView_big_result);
    // Default resources
    bigIconRes = R.drawable.check_big;
    smallIconRes = R.drawable.check;

    if (attrs != null) {
      TypedArray ta = context
          .obtainStyledAttributes(attrs, R.styleable.OverheadActionView, 0, 0);
      // Loops only over the attributes that are actually set in XML.
      int indexCount = ta.getIndexCount();
      for (int i = 0; i < indexCount; i++) {
        switch (ta.getIndex(i)) {
        case 0:
          // The initial state goes through setState, which casts the context to Activity.
          setState(ta.getInt(0, 0));
          break;
        default:
          break;
        }
      }
      // The TypedArray goes back to the pool and must not be read after this.
      ta.recycle();
    }
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  public void stopAnimations() {
    // Setting stopped makes animator ends that are still pending stop chaining further steps.
    stopped = true;
    if (smallView != null) {
      smallView.clearAnimation();
    }
    if (bigView != null) {
      bigView.clearAnimation();
    }
  }

  public void setEventListener(EventDispatcher listener) {
    this.listener = listener;
  }

  @Override
  public boolean isInEditMode() {
    return true;
  }

  public void setRefreshVisible(boolean visible) {
    refreshVisible = visible;
  }

  /**
   * Looks up both name views on each call and writes the same title to the result panel and the
   * progress panel.
   */
  public void setTitle(String name) {
    // Set name in result view
    TextView bigName = (TextView) findViewById(R.id.textView_big_name);
    if (bigName != null) {
      bigName.setText(name);
    }
    // Set name in progress view
    TextView progressName = (TextView) findViewById(R.id.textView_progress_name);
    if (progressName != null) {
      progressName.setText(name);
    }
  }

  /**
   * Only stored; the next counting step reads it, and a value of 100 or more makes the run end
   * after that step.
   */
  public void setProgress(double progress) {
    this.progress = progress;
  }

  public void setCountingEnabled(boolean enabled) {
    this.countingEnabled = enabled;
  }

  /**
   * With both cleared, setStatus(GOOD) falls back to defaultName.
   */
  public void resetResultTexts() {
    goodText = "";
    resultText = "";
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// PUBLIC METHODS
  /**
   * Set message fragment callback listener.
   * 
   * @param statusListener
   *          Fragment to set the status to.
   */
  public void setStatusListener(FragmentHost statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * Sets the texts shown in the small view.
   * 
   * @param defaultText
   *          Text for the good state when no result text is set.
   * @param normal
   *          Text for the normal state.
   * @param bad
   *          Text for the bad state.
   */
  public void setMessages(String defaultText, String normal, String bad) {
    defaultName = defaultText;
    normalText = normal;
    badText = bad;
  }

  /**
   * Sets internal state according to argument.
   * 
   * @param type
   *          Status type.
   * @param act
   *          Activity.
   */
  public void setStatus(Status type, Activity act) {
    if (smallIcon != null && smallName != null && smallLayout != null) {
      if (type == Status.BAD) {
        status = type;
        smallLayout.setBackgroundColor(getResources().getColor(R.color.ACTIONRED));
        smallIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp
                .getApplicationInstance(), R.drawable.attention_white));
        smallName.setText(badText);
        if (statusListener != null) {
          statusListener.setOverlay(status);
        }
      } else if (type == Status.NORMAL) {
        status = type;
        smallLayout.setBackgroundColor(getResources().getColor(R.color.ACTIONYELLOW));
        smallIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp
                .getApplicationInstance(),
            R.drawable.attention_white));
        smallName.setText(normalText);
        if (statusListener != null) {
          statusListener.setOverlay(status);
        }
      } else if (type == Status.GOOD) {
        status = type;
        smallLayout.setBackgroundColor(getResources().getColor(R.color.ACTIONGREEN));
        smallIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), smallIconRes));
        // Retrieve result/success message.
        if (!goodText.isEmpty()) {
          smallName.setText(goodText);
        } else if (!resultText.isEmpty()) {
          smallName.setText(resultText);
        } else {
          smallName.setText(defaultName);
        }
        if (statusListener != null) {
          statusListener.setOverlay(status);
        }
      }
    }
  }

  /**
   * Set the result text.
   * 
   * @param good
   *          Good string.
   * @param bad
   *          Bad string.
   */
  public void setResult(String good, String bad, int bigIcon, int smallIcon) {
    if (bigResult != null) {
      goodText = good;
      bigResult.setText(goodText);
      resultText = bad;
      if (bigIcon > 0) {
        bigIconRes = bigIcon;
      }
      if (smallIcon > 0) {
        smallIconRes = smallIcon;
      }
    }
  }

  /**
   * Sets internal state according to argument.
   * 
   * @param state
   *          State to set to.
   */
  public void setState(int state) {
    // Get views
    if (footerDarker == null) {
        footerDarker = ((Activity) context).findViewById(R.id.relLayout_footer_darker);
    }
    if (listAnimationHelper == null) {
      listAnimationHelper = ((Activity) context)
          .findViewById(R.id.imageView_list_animation_helper);
    }
    if (listContainer == null) {
      listContainer = (AnimRelativeLayout) ((Activity) context)
          .findViewById(R.id.animRelLayout_list_container);
    }
    // Layouts must exist
    if (smallLayout == null || progressLayout == null || bigLayout == null) {
      return;
    }
    switch (state) {
    case 0:
      // All hidden
      smallLayout.setVisibility(GONE);
      progressLayout.setVisibility(GONE);
      bigLayout.setVisibility(GONE);
      break;
    case 1:
      // Only small view - visible
      if (!progressRunning && !progressCounting && !colorAnimating && !colorFadingIn) {
        smallLayout.setVisibility(VISIBLE);
        progressLayout.setVisibility(GONE);
        bigLayout.setVisibility(GONE);
        
        if (actionbarRefresh == null) {
          actionbarRefresh = (ImageView) findViewById(R.id.imageView_actionbar_refresh);
        }
        if (actionbarRefresh != null) {
          if (refreshVisible) {
            actionbarRefresh.setVisibility(VISIBLE);
          } else {
            actionbarRefresh.setVisibility(GONE);
          }
        }
      }
      break;
    case 2:
      // Show Progress view
      stopped = false;
      smallLayout.setVisibility(GONE);
      progressLayout.setVisibility(VISIBLE);
      bigLayout.setVisibility(GONE);
      // Clear the status at the listener
      if (statusListener != null) {
        statusListener.setOverlay(Status.NOTHING);
      }
      // Set percentage to 0
      setProgressText(0);
      progress = 0.0;
      
      // Set heights
      setViewHeight(progressForeground, 0);
      setViewHeight(progressLayout, bigHeight);

      // Grow the progress view
      animateHeight(progressLayout, 0.3f, 400, 0, true);
      if (listAnimationHelper != null) {
        // Fade the list animation helper from opaque to half-transparent
        animateAlpha(listAnimationHelper, 1.0f, 0.5f, 400, 500);
      }

      if (footerDarker != null) {
        // Alpha is zeroed before the view is made visible, so the darker shows nothing during the
        // 500 ms delay before its fade to 0.5.
        footerDarker.setAlpha(0.0f);
        footerDarker.setVisibility(VISIBLE);
        animateAlpha(footerDarker, 0.0f, 0.5f, 400, 500);
      }
      break;
    case 3:
      // Show Result view
      smallLayout.setVisibility(GONE);
      progressLayout.setVisibility(GONE);
      bigLayout.setVisibility(VISIBLE);
      // Set height
      View bigParent = bigLayout;
      setViewHeight(bigLayout, bigHeight);
      // Start the color animation on the result view
      startColorAnimation(bigParent, null, R.animator.status_area_animation_color_animation);
      if (footerDarker != null) {
        // Fades the darker back from 0.5 to 0; this fade does not report to this view.
        animateAlpha(footerDarker, 0.5f, 0.0f, 300, 0);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Set height for first (small) view in DPs.
   * 
   * @param h
   *          Height to set in DPs
   */
  public void setSmallHeightDp(int h) {
    // Converts dp to pixels, e.g. 48 dp at density 2.0 gives 96 px.
    smallHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h,
        getResources().getDisplayMetrics()));
    setViewHeight(smallLayout, smallHeight);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// Animation.AnimationListener overrides
  @Override
  public void onAnimationStart(Animation animation) {
    if (!textHidden) {
      textHidden = true;
      if (smallName != null) {
        smallName.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    super.onAnimationEnd();
    if (textHidden) {
      textHidden = false;
      // The name is shown again 25 ms after the animation ends. The task posts back to uiHandler,
      // then restores the footer and posts "AnimationFinished".
      scheduler.schedule(new Runnable() {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                // Show small name again
                if (smallName != null) {
                  smallName.setVisibility(View.VISIBLE);
                }
                setFooterShown(true);
                if (listener != null) {
                  listener.post("AnimationFinished");
                }
              }
            });
          }
      }, 25, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
    // we don't need this
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// Animator.AnimatorListener overrides

  @Override
  public void onAnimationStart(Animator animation) {
    // With none of these four flags set, the start hides the small name the same way as the
    // translate animation. Otherwise, during the progress grow, the counting steps or the result
    // shrink, the list is swapped for its snapshot.
    if (!colorFadingIn && !progressRunning && !fadingIn
        && !fadingOut) {
      if (!textHidden) {
        textHidden = true;
        if (smallName != null) {
          smallName.setVisibility(View.INVISIBLE);
        }
      }
    } else {
      if (footerShown) {
        setFooterShown(false);
      }
    }
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    if (stopped) {
      return;
    }
    // The first end after the grow: the bar is reset to zero and the first counting step starts.
    if (progressRunning && !progressCounting) {
      // Animate the progress now
      setViewHeight(progressForeground, 0);
      animateProgress(progressForeground, true, bigHeight);
    } else if (progressRunning && progressCounting) {
      if (progressComplete) {
        // End large progress animation
        setState(3);
        progressRunning = false;
        progressCounting = false;
        progressComplete = false;
        if (listener != null) {
          listener.post("ProgressAnimationFinished");
        }
      } else {
        // Next step for large progress animation
        if (heightAnimator != null && progressAnimator != null) {
          heightAnimator.removeAllListeners();
          heightAnimator.removeAllUpdateListeners();
          heightAnimator = null;
          progressAnimator.removeAllListeners();
          progressAnimator.removeAllUpdateListeners();
          progressAnimator = null;
        }
        animateProgress(progressForeground, false, bigHeight);
      }
    } else if (colorAnimating && !colorFadingIn) {
      final ImageView bigIcon = (ImageView) findViewById(R.id.imageView_big_icon);
      // Take text for result view from internally-set success message
      if (!resultText.isEmpty()) {
        if (bigIcon != null) {
          bigIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.check_big));
        }
        // Restore the result icon and text after a delay
        scheduler.schedule(new Runnable() {
          @Override
          public void run() {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  if (bigIcon != null) {
                    bigIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp
                            .getApplicationInstance(),
                        bigIconRes));
                  }
                  setResult(resultText, "", bigIconRes, smallIconRes);
                }
              });
            }
        }, 5000, TimeUnit.MILLISECONDS);
        // Shrink the result view
        animateHeight(bigLayout, 0.3f, 400, 10000, false);
      } else {
        if (bigIcon != null) {
          bigIcon.setImageDrawable(ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.check_big));
        }
        // Shrink the result view
        animateHeight(bigLayout, 0.3f, 400, 5000, false);
      }
      // Cleared so the end of the shrink takes the colorFadingIn branch.
      colorAnimating = false;
      if (listener != null) {
        listener.post("ColorAnimationFinished");
      }
    } else if (colorFadingIn) {
      // Cleared before setState(1), which would otherwise ignore the request.
      colorFadingIn = false;
      // Shrink animation is done at this point
      setStatus(Status.GOOD, null);
      setState(1);
      if (listAnimationHelper != null) {
        // Fade the list animation helper from half-transparent to opaque
        animateAlpha(listAnimationHelper, 0.5f, 1.0f, 300, 0);
      }
      // Start translate animation
      startTranslateAnimation(smallIcon);
    } else {
      // Any other animator end only restores the name and footer if an earlier start hid them.
      if (textHidden) {
        textHidden = false;
        if (smallName != null) {
          smallName.setVisibility(View.VISIBLE);
        }
        setFooterShown(true);
      }
    }
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    // we don't need this
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
    // we don't need this
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// PRIVATE METHODS
  private static ScheduledExecutorService newScheduler() {
    // A single core thread that may exit after one idle second, so no thread is held while nothing
    // is pending.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    executor.setKeepAliveTime(1, TimeUnit.SECONDS);
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private void setFooterShown(boolean show) {
    // Returns without changing footerShown when any of the three views is missing.
    if (listAnimationHelper == null || footerDarker == null || listContainer == null) {
      return;
    }
    footerShown = show;
    // Showing restores the real list and hides both the darker and the snapshot; hiding puts a
    // bitmap snapshot of the list in the helper image and hides the list.
    if (show) {
      footerDarker.setVisibility(GONE);
      listAnimationHelper.setAlpha(1.0f);
      listAnimationHelper.setVisibility(GONE);
      listContainer.setVisibility(VISIBLE);
    } else {
      if (footerBitmap != null && !footerBitmap.isRecycled()) {
        footerBitmap.recycle();
      }
      // The snapshot is checked before it is set on the image view.
      footerBitmap = listContainer.snapshot();
      if (footerBitmap != null && !footerBitmap.isRecycled()) {
        ((ImageView) listAnimationHelper).setImageBitmap(footerBitmap);
      }
      listAnimationHelper.setVisibility(VISIBLE);
      listContainer.setVisibility(GONE);
    }
  }

  /**
   * Writes the pixel height into the view's existing layout params and sets them again, which
   * requests a layout pass; a null view is ignored.
   */
  private void setViewHeight(View v, int h) {
    if (v != null) {
      ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
      layoutParams.height = h;
      v.setLayoutParams(layoutParams);
    }
  }

  private void setProgressText(int prog) {
    if (progressPercentage != null) {
      progressPercentage.setText(Integer.toString(prog));
    }
  }

  /**
   * The listener is this view, so the Animation.AnimationListener overrides handle the start and
   * end.
   */
  private void startTranslateAnimation(View v) {
    if (v != null) {
      Animation an = AnimationUtils.loadAnimation(context,
          R.anim.status_area_animation_translate);
      if (an != null) {
        an.setAnimationListener(this);
        v.startAnimation(an);
      }
    }
  }

  /**
   * s is the scale factor. With progress true the height grows from h × s to h and progressRunning
   * is set; otherwise it shrinks from h to h × s and colorFadingIn is set. Each frame writes the
   * rounded value into the same layout params and requests layout, and the overshoot interpolator
   * passes the target before it settles.
   */
  private void animateHeight(final View v, float s, int dur, int delay, boolean progress) {
    if (v == null) {
      return;
    }
    final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    ValueAnimator va = null;
    if (va == null) {
      va = ValueAnimator.ofFloat(layoutParams.height, layoutParams.height);
      va.setInterpolator(new OvershootInterpolator());
      va.addListener(this);
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float val = (Float) animation.getAnimatedValue();
          layoutParams.height = Math.round(val);
          v.requestLayout();
        }
      });
    }
    if (progress) {
      va.setFloatValues(layoutParams.height * s, layoutParams.height);
      progressRunning = true;
    } else {
      va.setFloatValues(layoutParams.height, layoutParams.height * s);
      colorFadingIn = true;
    }
    va.setDuration(dur);
    va.setStartDelay(delay);
    va.start();
  }

  /**
   * going true starts a run: it records the start height, sets the scale to height / 100 and
   * creates a new pacer with throttling from countingEnabled. Later steps reuse that pacer and
   * also read its previous rate. E.g. with height 200 and a current rate of 35, the target is 70
   * px.
   */
  private void animateProgress(final View v, boolean going, int height) {
    if (v == null) {
      return;
    }
    final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    if (heightAnimator == null) {
      heightAnimator = ValueAnimator.ofFloat(layoutParams.height, layoutParams.height);
      heightAnimator.setInterpolator(new LinearInterpolator());
      heightAnimator.addListener(this);
      heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          layoutParams.height = Math.round((Float) animation.getAnimatedValue());
          v.requestLayout();
        }
      });
    }
    if (progressAnimator == null) {
      progressAnimator = ValueAnimator.ofInt(0, 100);
      progressAnimator.setInterpolator(new LinearInterpolator());
      progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int prog = (Integer) animation.getAnimatedValue();
          // Set progress text
          setProgressText(prog);
        }
      });
    }

    double previous = 0.0;
    double current = 0.0;
    int dur = 0;
    int targetHeight = 0;

    if (going) {
      progressCounting = true;
      startHeight = layoutParams.height;
      // Get scaling factor
      progressScale = (float) height / 100.0f;
      currentHeight = startHeight;
      // Initialize calculator
      calculator = new ProgressPacer();
      calculator.setThrottled(countingEnabled);
      calculator.advance(going, progress);
      // Get progress
      previous = 0.0;
      current = calculator.getCurrentRate();
      dur = (int) calculator.getCurrentDelay();
      targetHeight = (int) (progressScale * current);
    } else {
      // Relies on the pacer created by the first step of the run.
      calculator.advance(going, progress);
      previous = calculator.getPreviousRate();
      current = calculator.getCurrentRate();
      dur = (int) calculator.getCurrentDelay();
      targetHeight = (int) (progressScale * current);
      // The completion check uses progress as it is at the time of this step.
      if (progress >= 100.0) {
        progressComplete = true;
      }
    }
    // Set some sensible defaults
    if (dur <= 0) {
      if (calculator != null) {
        dur = (int) calculator.getMinDelay();
      } else {
        dur = 500;
      }
    }

    // Don't do any animation on views that don't exist any longer
    if (progressPercentage != null) {
      // Animate height
      heightAnimator.setFloatValues(currentHeight, targetHeight);
      heightAnimator.setDuration(dur);
      heightAnimator.start();
      // Animate percentage
      progressAnimator.setIntValues(Math.round((float) previous),
          Math.round((float) current));
      progressAnimator.setDuration(dur);
      progressAnimator.start();
    }
    // Reset current height for next animation step
    currentHeight = targetHeight;
  }

  /**
   * Loads the animator resource once for each non-null view and sets an ArgbEvaluator so the
   * animated ints blend as colors. Only the start view's animator reports to this view, so its end
   * alone advances the sequence. When stopped, colorAnimating is left unchanged.
   */
  private void startColorAnimation(View startView, View endView, int resId) {
    if (stopped) {
      return;
    }
    colorAnimating = true;
    // Color animator for the start view, reports to this listener
    View rotatedView = startView;
    ObjectAnimator rotator = null;
    if (rotator == null && rotatedView != null) {
      rotator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, resId);
      rotator.setTarget(rotatedView);
      rotator.setEvaluator(new ArgbEvaluator());
      rotator.addListener(this);
    }
    // Color animator for the end view
    View coloredView = endView;
    ObjectAnimator colorizer = null;
    if (colorizer == null && coloredView != null) {
      colorizer = (ObjectAnimator) AnimatorInflater.loadAnimator(context, resId);
      colorizer.setTarget(coloredView);
      colorizer.setEvaluator(new ArgbEvaluator());
    }
    // And go
    if (rotator != null) {
      rotator.start();
    }
    if (colorizer != null) {
      colorizer.start();
    }
  }

  /**
   * Runs a linear alpha fade after delay ms. A fade up sets fadingIn and adds its own end
   * listener; a fade down sets fadingOut. This view is not a listener here.
   */
  private void animateAlpha(final View v, float from, float to, int dur, int delay) {
    if (v == null) {
      return;
    }
    ValueAnimator va = null;
    if (va == null) {
      va = ValueAnimator.ofFloat(from, to);
      va.setInterpolator(new LinearInterpolator());
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float val = (Float) animation.getAnimatedValue();
          v.setAlpha(val);
        }
      });
    } else {
      va.setFloatValues(from, to);
    }
    if (to > from) {
      fadingIn = true;
      va.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // nothing to do
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Only the end of the helper's fade-in restores the footer; the darker's own fade-in
          // ends without effect.
          if (fadingIn && v == listAnimationHelper) {
            setFooterShown(true);
            fadingIn = false;
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          // Nothing to do
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
          // Nothing to do
        }
      });
    } else {
      fadingOut = true;
    }
    va.setDuration(dur);
    va.setStartDelay(delay);
    va.start();
  }
}
