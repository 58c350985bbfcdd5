/*
 * Custom tile view that inflates the fragmenttile layout into itself, caches its child views, and
 * fills them from TileView styleable attributes or from subclass calls to the protected setters.
 * The hosting context, cast to FragmentHost, applies icons, answers permission checks and receives
 * tile clicks through onFinishHost. setLayoutHelper sizes the tile from a LayoutCallbacks size,
 * while release and refreshViews drop the cached views and look them up again. Only the
 * four-argument constructor looks the views up, so after the two-argument one the setters have no
 * effect until refreshViews is called.
 */
package com.telrodor.simplitecapp.GUI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.TileStateManager;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

public class TileView extends RelativeLayout {
    protected TileFragmentManager.FragmentType model = null;
    protected int tileKey = 0;
    protected String key = "";
    protected FragmentHost listener = null;
    protected LayoutCallbacks layoutHelper = null;
    protected TileStateManager appInfo = null;
    protected Activity activity = null;
    protected OverheadActionView overheadView = null;
    protected TileContainerFragment.TileState status = TileContainerFragment.TileState.GOOD;
    /**
     * When a subclass sets this, setContent asks the host about four permissions and appends "+"
     * when requestPermissions(..., false) returns false.
     */
    protected boolean checkPermissions = false;
    protected ImageView icon = null;

    private RelativeLayout rootLayout = null;
    private TextView titleView = null;
    private TextView contentView = null;
    private ImageView contentIcon = null;
    private Drawable improvementsDrawable = null;
    private RelativeLayout improvementsLayout = null;
    private TextView descriptionView = null;
    private ProgressBar progressBar = null;

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must implement FragmentHost, or this cast throws ClassCastException.
        this.listener = (FragmentHost) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this tile lets findViewById find its views.
        inflater.inflate(R.layout.fragmenttile, this, true);
    }

    public TileView(Context context, AttributeSet attrs, TileFragmentManager.FragmentType model, String key) {
        this(context, attrs);

        this.model = model;
        this.key = key;

        findViews();

        // Without attrs the tile keeps whatever the inflated layout shows.
        if (attrs != null) {
            //Attributes for the tile
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TileView, 0, 0);

            int attrCount = a.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                int attr = a.getIndex(i);
                // getIndex returns the styleable index of each attribute actually present, so
                // cases 0 to 4 must follow the order of R.styleable.TileView.
                // Absent attributes are never visited.
                switch (attr) {
                    case 0:
                        setTitle(a.getString(0));
                        break;
                    case 1:
                        setContent(a.getString(1));
                        break;
                    case 2:
                        setDescription(a.getString(2));
                        break;
                    case 3:
                        // Gives -1 when the attribute holds no resource; the value goes to the
                        // host as is.
                        setIcon(a.getResourceId(3, -1));
                        break;
                    case 4:
                        setBusy(a.getBoolean(4, false));
                        break;
                }
            }

            // recycle returns the TypedArray for reuse, so it must not be read afterwards.
            a.recycle();
        }
    }

    /**
     * The tile must already carry RelativeLayout.LayoutParams, or the cast fails or params is
     * null. A helper size of 1080 by 400 gives a tile 540 wide and 400 high.
     */
    public void setLayoutHelper(LayoutCallbacks helper) {
        this.layoutHelper = helper;

        if (layoutHelper != null) {
            Point size = layoutHelper.getSize();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
            params.width = size.x / 2;
            params.height = size.y;
            setLayoutParams(params);
        }
    }

    public void setAppCallback(TileStateManager appInfo) {
        this.appInfo = appInfo;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears the icon image and the click listener, then drops every cached reference, the
     * drawable included. Setters do nothing until refreshViews looks the views up again.
     */
    public void release() {
        if (icon != null) {
            icon.setImageBitmap(null);
            icon = null;
        }

        if (rootLayout != null) {
            rootLayout.setOnClickListener(null);
            rootLayout = null;
        }

        if (titleView != null) {
            titleView = null;
        }

        if (contentView != null) {
            contentView = null;
        }

        if (contentIcon != null) {
            contentIcon = null;
        }

        if (improvementsDrawable != null) {
            improvementsDrawable = null;
        }

        if (improvementsLayout != null) {
            improvementsLayout = null;
        }

        if (descriptionView != null) {
            descriptionView = null;
        }

        if (progressBar != null) {
            progressBar = null;
        }
    }

    /**
     * Checks only rootLayout, which release always clears; findViews then fills every null field.
     */
    public void refreshViews() {
        if (rootLayout == null) {
            findViews();
        }
    }

    /**
     * Subclasses return false to keep a tile click from reaching onFinishHost.
     */
    protected boolean allowsTileClick() {
        return true;
    }

    protected void setTitle(String title) {
        // title must not be null; an empty title keeps the current text.
        if (titleView != null && !title.isEmpty()) {
            titleView.setText(title);
        }
    }

    protected void setContent(String content) {
        String premium = "";

        if (checkPermissions && listener != null) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};

            if (!listener.requestPermissions(permissions, false)) {
                premium = "+";
            }
        }

        if (contentView != null && contentIcon != null && improvementsDrawable != null) {
            String improvements = content + premium;

            // This is empty only when content is empty and no "+" was added, so it yields "0".
            // Empty content with "+" shows just "+".
            if (improvements.isEmpty()) {
                improvements = "0" + premium;
            }

            contentView.setText(improvements);

            // The content icon is widened to the text width plus the drawable's intrinsic height.
            // Text measuring 30.4 px with a 24 px drawable gives Math.round(54.4) = 54.
            float width = contentView.getPaint().measureText(improvements);
            ViewGroup.LayoutParams params = contentIcon.getLayoutParams();
            params.width = Math.round(width + improvementsDrawable.getIntrinsicHeight());
            contentIcon.setLayoutParams(params);
        }
    }

    protected void setDescription(String description) {
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    protected boolean isBusy() {
        return (progressBar != null && progressBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns false and changes nothing when any of the three views is missing, as after release
     * or the two-argument constructor.
     */
    protected boolean setBusy(boolean busy) {
        if (improvementsLayout != null && descriptionView != null && progressBar != null) {
            if (busy) {
                improvementsLayout.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                improvementsLayout.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            return true;
        }

        return false;
    }

    /**
     * Hands the cached icon view, which may be null, and the resource id to the host.
     */
    protected void setIcon(int res) {
        if (listener != null) {
            listener.setIcon(icon, res);
        }
    }

    protected boolean hasRoot() {
        return (rootLayout != null);
    }

    /**
     * Each lookup runs only for a null field, so repeated calls keep existing references and
     * attach the click listener once per root.
     */
    private void findViews() {
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.textView_tile_title);
        }

        if (icon == null) {
            icon = (ImageView) findViewById(R.id.imageView_tile_icon);
        }

        if (contentView == null) {
            contentView = (TextView) findViewById(R.id.textView_improvements_content);
        }

        if (contentIcon == null) {
            contentIcon = (ImageView) findViewById(R.id.imageView_improvements_content);
        }

        if (improvementsDrawable == null) {
            // Loaded from the application context rather than this view's context.
            improvementsDrawable = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.tile_improvements);
        }

        if (improvementsLayout == null) {
            improvementsLayout = (RelativeLayout) findViewById(R.id.relLayout_improvements_content);
        }

        if (descriptionView == null) {
            descriptionView = (TextView) findViewById(R.id.textView_description);
        }

        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progressBar_busy_progress);
        }

        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.relLayout_root);

            if (rootLayout != null) {
                rootLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click reaches the host only when allowsTileClick() allows it and there
                        // is no layout helper or its canAct() returns false.
                        if (layoutHelper == null || !layoutHelper.canAct()) {
                            if (allowsTileClick() && listener != null) {
                                listener.onFinishHost();
                            }
                        }
                    }
                });
            }
        }
    }
}
