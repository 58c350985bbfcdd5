/*
 * Wraps one view of an inflated popup layout, found by id inside a container, so a caller can set
 * its text, visibility, click dispatcher and height, and measure its margins and height in pixels.
 * Each view operation starts with findView, which looks the view up again and stores it in the
 * shared view field. The private measure helpers read that field, so they depend on being reached
 * through measureHeight. A click posts a ClickPopUpItem event with the popup and view ids. The
 * active and enabled flags are only stored here, for an owner to set and read.
 */
package com.telrodor.simplitecapp.GUI;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telrodor.com.dispatch.EventDispatcher;

/**
 * All the items that can appear in the popup view
 */

public class PopupItem {

    /**
     * itemId is only handed back by getItemId, viewId is looked up in container on every findView,
     * and popupId is used only in the click payload.
     */
    private int itemId = -1;
    private int viewId = -1;
    private int popupId = -1;

    private EventDispatcher listener = null;
    private LinearLayout container = null;

    /**
     * Result of the last findView; null until the first lookup and replaced, possibly by null, on
     * each later one.
     */
    private View view = null;
    private boolean active  = false;
    private boolean enabled = false;

    /***********************************************************************************************
     * PUBLIC METHODS
     **********************************************************************************************/

    public PopupItem(int item, int view, int popup, LinearLayout parent){

        itemId = item;
        viewId = view;
        popupId = popup;
        container = parent;
    }

    public int getItemId(){
        return itemId;
    }

    /**
     * Does nothing unless the dispatcher and container are both non-null, so a null argument does
     * not clear an earlier dispatcher; the click handler is attached only if the view is found.
     */
    public void setListener(EventDispatcher mListener) {

        if (mListener != null && container != null) {
            listener = mListener;
            View button = findView();

            if (button != null) {
                view.setOnClickListener(clickHandler);
            }
        }
    }

    /**
     * Change the text of the view
     * @param text new text
     */
    public void setText(String text) {

        View v = findView();
        // Null or empty text is ignored and the old text stays; views that are not TextViews are
        // left unchanged.
        if (v != null && text != null && !text.isEmpty()) {

            if (v instanceof TextView) {
                ((TextView)v).setText(text);
            }
        }
    }

    public boolean isActive(){

        return active;
    }

    public void setActive(boolean active){

        this.active = active;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean flag){
        enabled = flag;
    }

    /**
     * GONE takes the view out of layout, so a hidden item then measures 0 in measureMargins and
     * measureHeight. Returns the view only when it was made visible, otherwise null.
     */
    public View setViewVisible(boolean flag){
        View v = findView();

        if (v != null) {

            if (flag) {
                v.setVisibility(View.VISIBLE);
                return v;
            }
            v.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * Returns the top plus bottom margin, or 0 for a missing or not VISIBLE view. The parent's
     * type decides which LayoutParams class is cast first, and the view's own type is only a
     * fallback. Params that carry no margins give 0.
     */
    public int measureMargins() {

        int result = 0;

        View viewToMeasure = findView();

        if (viewToMeasure != null && viewToMeasure.getVisibility() == View.VISIBLE) {

            boolean isLinear = false;
            boolean isRelative = false;

            ViewParent parent = viewToMeasure.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                isLinear = true;
            } else if (viewToMeasure instanceof LinearLayout) {
                isLinear = true;
            } else if (viewToMeasure instanceof RelativeLayout || viewToMeasure instanceof TextView) {
                isRelative = true;
            }

            if (isLinear) {

                ViewGroup.LayoutParams lp = viewToMeasure.getLayoutParams();
                ViewGroup.MarginLayoutParams params = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;

                if (params != null) {
                    result = params.topMargin + params.bottomMargin;
                }

            } else if (isRelative) {

                ViewGroup.LayoutParams lp = viewToMeasure.getLayoutParams();
                ViewGroup.MarginLayoutParams params = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;

                if (params != null) {
                    result = params.topMargin + params.bottomMargin;
                }
            }
        }

        // Negative margins can make the sum negative, e.g. a top of -10 and a bottom of 4 give -6,
        // which is clamped to 0.
        if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * Writes h into the view's existing LayoutParams object, but only when the parent is a
     * LinearLayout or the view itself is a LinearLayout or RelativeLayout; a TextView outside a
     * LinearLayout is left unchanged. Visibility is not checked.
     */
    public void setHeight(int h) {

        View viewToMeasure = findView();

        if (viewToMeasure != null) {

            boolean isLinear = false;
            boolean isRelative = false;

            ViewParent parent = viewToMeasure.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                isLinear = true;
            } else if (viewToMeasure instanceof LinearLayout) {
                isLinear = true;
            } else if (viewToMeasure instanceof RelativeLayout) {
                isRelative = true;
            }

            if (isLinear) {

                ViewGroup.LayoutParams params = viewToMeasure.getLayoutParams();

                if (params != null) {
                    params.height = h;
                }

            } else if (isRelative) {

                ViewGroup.LayoutParams params = viewToMeasure.getLayoutParams();

                if (params != null) {
                    params.height = h;
                }
            }
        }
    }

    public int measureHeight() {

        int result = 0;

        View viewToMeasure = findView();

        // The type tests read the view field, which findView has just set to the same object.
        // TextView is tested first, so subclasses such as Button are measured as text; any other
        // type gives 0.
        if (viewToMeasure != null && viewToMeasure.getVisibility() == View.VISIBLE) {

            if (view instanceof TextView) {
                result = measureTextHeight();
            } else if (view instanceof ImageView) {
                result = measureImageHeight();
            } else if (view instanceof RelativeLayout) {
                result = measureRelativeHeight();
            }
        }

        // A drawable with no intrinsic size reports -1, and a MATCH_PARENT height is -1; both end
        // up as 0.
        if (result < 0) {
            result = 0;
        }

        return result;
    }

    /***********************************************************************************************
     * HELPER METHODS
     **********************************************************************************************/

    public View findView(){

        view = container.findViewById(viewId);

        return view;
    }

    /**
     * Method to measure the height of the text displayed in the item
     * Does not take the margins into account
     * @return height of the text, 0 if something went wrong
     */
    private int measureTextHeight() {

        int result = 0;

        try {


            TextView tv = (TextView) view;

            int top = tv.getTop();
            int bot = tv.getBottom();

            // Uses laid-out bounds, so before the first layout pass both are 0 and so is the
            // result; e.g. top 20 and bottom 68 give 48.
            result = bot - top;

            if (result < 0) {
                result = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Method to measure the height of the image displayed in the item
     * @return intrinsic height of the image, 0 if something went wrong
     */
    private int measureImageHeight() {

        int result = 0;

        try {

            ImageView iv = (ImageView) view;
            // With no drawable set, getDrawable returns null and the exception is caught here,
            // leaving 0.
            result = iv.getDrawable().getIntrinsicHeight();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Method to measure the height of a relative view
     * Does not take the margins into account
     * @return layout height of the view, 0 if something went wrong
     */
    private int measureRelativeHeight() {

        int result = 0;

        try {

            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {

                // The declared height, not a measured one, so WRAP_CONTENT (-2) or MATCH_PARENT
                // (-1) come back negative.
                result = params.height;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /***********************************************************************************************
     * CALLBACK METHODS
     **********************************************************************************************/

    /**
     * Callback for when the item is clicked
     */
    private void onItemClicked() {

        if (listener != null) {
            // The two ids are joined with an underscore, e.g. popupId 7 and viewId 12 give "7_12".
            listener.postWithPayload("ClickPopUpItem", popupId + "_" + viewId);
        }
    }

    private View.OnClickListener clickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onItemClicked();
        }
    };
}
