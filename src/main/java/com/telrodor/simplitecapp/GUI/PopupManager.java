/*
 * Builds a popup from a layout resource inside a host view of an Activity, wraps the view of each
 * requested PopupPart in a PopupItem, and resizes the popup from the measured heights of those
 * items. The constructor inflates and attaches the layout, then queues an initialization that
 * wires the header-right click, hides the popup and posts InitPopUp. setShown(true) calls
 * refreshItems, which marks every item pending and clears each flag either at once or from a
 * runnable queued on its view. Once none is pending, layoutPopup sums header and content heights
 * into totalHeight and writes them to the header and content containers and the host.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.util.RatingUtils;
import telrodor.com.dispatch.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class PopupManager {

    private Context context = null;
    /**
     * Found by hostId in the Activity; popupView is added to it, and its height is set to
     * totalHeight by setShown and layoutPopup.
     */
    private View host = null;
    private int layoutRes = -1;
    private LinearLayout popupView = null;
    /**
     * Wrap the POPUP_HEADER and POPUP_CONTENT containers; created lazily and kept outside items,
     * so they are resized but never counted in the sums.
     */
    private PopupItem headerItem = null;
    private PopupItem contentItem = null;

    private int headerPadding = 0;
    private int contentPadding = 0;
    /**
     * Stays 0 until the first layoutPopup, so a first setShown(true) sets the host height to 0
     * before refreshItems can recompute it.
     */
    private int totalHeight = 0;
    private String title = "";
    private String message = "";

    private float topMargin = 0.1f;
    private float bottomMargin = 0.1f;
    private float leftMargin = 0.1f;
    private float rightMargin = 0.1f;

    private float spacing = 0.1f;
    private float weight = 0.1f;
    private float alpha = 0.1f;
    private float scale = 0.1f;
    private float radius = 0.1f;
    private float elevation = 0.1f;
    private float ratio = 0.1f;
    private boolean showHeader = false;
    private boolean showContent = false;
    private boolean animating = false;
    private boolean pending = false;
    private boolean locked = false;

    private EventDispatcher listener = null;
    /**
     * Each item's id is its part's ordinal, which refreshItems and layoutPopup compare against
     * PopupPart values.
     */
    private HashMap<PopupPart, PopupItem> items = new HashMap<>();

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //use that to make the background ignore all events
        }
    };

    /**
     * context must be an Activity because of the cast below. With hostId of 0 or less, a null
     * context or no matching host, nothing is built and popupView stays null, so most other
     * methods then do nothing.
     */
    public PopupManager(Context context, int hostId, int viewResource, EventDispatcher popupListener, final ArrayList<PopupPart> parts) {

        this.context = context;
        listener = popupListener;
        layoutRes = viewResource;

        if (hostId > 0 && this.context != null) {

            host = ((Activity)this.context).findViewById(hostId);

            if (host != null) {

                LayoutInflater inflater = LayoutInflater.from(this.context);
                // With attachToRoot false the layout's root is returned, with params generated
                // from the host, and it is attached by addView below.
                popupView = (LinearLayout) inflater.inflate(this.layoutRes, (ViewGroup)host, false);

                for (PopupPart part : parts) {

                    // popupId is the layout resource, which ends up in each click payload; each
                    // new item starts enabled.
                    PopupItem newItem = new PopupItem(part.ordinal(), getPartViewId(part), layoutRes, popupView);
                    newItem.setEnabled(true);
                    items.put(part, newItem);
                }

                // The caller's list is emptied here.
                parts.clear();
                ((ViewGroup) host).addView(popupView);

                // Queued on the UI thread, so it runs after the constructor has returned.
                popupView.post(new Runnable() {
                    @Override
                    public void run() {

                        for (PopupPart part : parts) {

                            PopupItem newItem = new PopupItem(part.ordinal(), getPartViewId(part), layoutRes, popupView);
                            newItem.setEnabled(true);
                            items.put(part, newItem);
                        }

                        parts.clear();

                        if (items.containsKey(PopupPart.POPUP_HEADERRIGHT)) {

                            PopupItem item = items.get(PopupPart.POPUP_HEADERRIGHT);
                            if (item != null) {
                                // Only the header-right item gets the dispatcher, so only its
                                // clicks post ClickPopUpItem.
                                item.setListener(listener);
                            }
                        }

                        // INVISIBLE keeps the popup's space in layout; isShown reports false until
                        // setShown(true).
                        popupView.setVisibility(View.INVISIBLE);

                        if (listener != null) {
                            listener.post("InitPopUp");
                        }
                    }
                });

                // A click listener makes the host clickable, so taps on it are consumed by the
                // no-op handler.
                host.setOnClickListener(emptyClickListener);
            }
        }
    }

    public void removeFromHost() {
        if (host != null) {
            ((ViewGroup) host).removeView(popupView);
        }
    }

    public void setShown(boolean show) {
        if (host != null && popupView != null) {

            if (show) {

                // Uses the previous layout's height; refreshItems may replace it at once if
                // nothing stays pending, or later from a posted runnable.
                ViewGroup.LayoutParams params = host.getLayoutParams();
                params.height = totalHeight;
                host.setLayoutParams(params);

                refreshItems();

                host.bringToFront();
                host.setVisibility(View.VISIBLE);
                popupView.setVisibility(View.VISIBLE);

            } else {
                // GONE also removes the host's space from its parent's layout.
                host.setVisibility(View.GONE);
                popupView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isShown(){
        // Only popupView's visibility counts; the host's is not checked.
        if (popupView != null)
            if (popupView.getVisibility()== View.VISIBLE)
                return true;

        return false;
    }

    public void setPartText(PopupPart part, int res) {
        setPartText(part, RatingUtils.resolveAppString(TelrodorApp.getAppContext(), res));
    }

    public void setPartText(PopupPart part, String text) {

        if (items != null && items.containsKey(part)) {

            PopupItem item = items.get(part);
            if (item != null) {

                item.setText(text);

                // Runs even when setText ignored null or empty text; the next layoutPopup replaces
                // 500 with the measured header height.
                if (part == PopupPart.POPUP_HEADERMIDDLE) {
                    setHeaderHeight(500);
                }
            }
        }
    }

    /**
     * Each flag shows or hides its part and sets its enabled flag, which decides whether
     * refreshItems waits for that part; parts missing from items are skipped. No layout runs here,
     * so heights change only on the next refreshItems.
     */
    public void setItemsVisible(boolean mid,
                               boolean top,
                               boolean left1, boolean right1,
                               boolean left2, boolean right2) {

        setPartVisibility(PopupPart.POPUP_HEADERMIDDLE, mid);
        setPartVisibility(PopupPart.POPUP_CONTENTTOPMIDDLE, top);
        setPartVisibility(PopupPart.POPUP_CONTENTTOPLEFT1, left1);
        setPartVisibility(PopupPart.POPUP_CONTENTTOPRIGTH1, right1);
        setPartVisibility(PopupPart.POPUP_CONTENTTOPLEFT2, left2);
        setPartVisibility(PopupPart.POPUP_CONTENTTOPRIGTH2, right2);
    }

    public View getView() {
        return popupView;
    }

    /***********************************************************************************************
     * Helper methods
     **********************************************************************************************/

    public void refreshItems() {

        if (items != null) {

            //---------------------------------------
            //---- Step 1: Mark all items as pending -
            //---------------------------------------

            for (PopupItem item : items.values()) {
                item.setActive(true);
            }

            //---------------------------------------
            //---- Step 2: Clear the pending state, for enabled items once their view is laid out
            //---------------------------------------

            for (final PopupItem item : items.values()) {

                int itemId = item.getItemId();
                // Only these six parts can wait; the others are cleared at once and measured in
                // whatever state they are in.
                if (itemId == PopupPart.POPUP_HEADERMIDDLE.ordinal() ||
                    itemId == PopupPart.POPUP_CONTENTTOPMIDDLE.ordinal() ||
                    itemId == PopupPart.POPUP_CONTENTTOPLEFT1.ordinal() ||
                    itemId == PopupPart.POPUP_CONTENTTOPRIGTH1.ordinal() ||
                    itemId == PopupPart.POPUP_CONTENTTOPLEFT2.ordinal() ||
                    itemId == PopupPart.POPUP_CONTENTTOPRIGTH2.ordinal() ){

                    if (item.isEnabled()) {

                        View v = item.findView();
                        if (v != null) {

                            // Runs in a later UI-thread turn, so the view's bounds are read after
                            // this call rather than during it.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    item.setActive(false);
                                    relayoutIfHidden();
                                }
                            });
                        }
                    }
                    else
                        item.setActive(false);
                } else {

                    item.setActive(false);
                }
            }

            // Lays out here when step 2 cleared every item, e.g. when all six listed parts are
            // disabled; otherwise the last posted runnable does it.
            relayoutIfHidden();
        }
    }

    private void setHeaderHeight(int height) {

        if (headerItem == null) {
            headerItem = new PopupItem(PopupPart.POPUP_HEADER.ordinal(), R.id.POPUP_HEADER, layoutRes, popupView);
        }

        headerItem.setHeight(height);
    }

    private void layoutPopup() {

        if (popupView != null) {

            // Reset so the sum below replaces the previous total instead of adding to it.
            totalHeight = 0;

            int margin = 0;
            int height = 0;
            int maxTopHeight = 0;
            int headerHeight = 0;

            int stackMargin = 0;
            // -1 marks a row whose first item has not been seen; stackOrientation and stackMargin
            // hold that first item's margin.
            int stackHeight = -1;
            int stackOrientation = 0;
            int stackTopHeight = -1;

            for (PopupItem item : items.values()) {

                margin = item.measureMargins();
                height = item.measureHeight();
                int id = item.getItemId();

                // ------- take the tallest header item
                if (id == PopupPart.POPUP_HEADERRIGHT.ordinal() || id == PopupPart.POPUP_HEADERMIDDLE.ordinal()) {

                    int headerHeightCurrent = margin + height;

                    if (headerHeightCurrent > headerHeight) {
                        headerHeight = headerHeightCurrent;
                    }
                }

                // ------- STACK the horizontal items that are visible
                else if (id == PopupPart.POPUP_CONTENTTOPLEFT1.ordinal() || id == PopupPart.POPUP_CONTENTTOPRIGTH1.ordinal()) {

                    // A row adds nothing until its second item arrives; then the larger height and
                    // larger margin are taken separately, e.g. LEFT1 at 40 with margin 8 and
                    // RIGHT1 at 30 with margin 12 add 40 + 12 = 52. The maxima do not depend on
                    // HashMap order, and a row with only one part in items adds nothing.
                    if (stackTopHeight == -1) {
                        stackTopHeight = height;
                        stackOrientation = margin;
                    } else {

                        // --- add the larger height of the two items on that line
                        if (stackTopHeight < height) {
                            maxTopHeight += height;
                        } else {
                            maxTopHeight += stackTopHeight;
                        }

                        // --- add the larger margin of the two items on that line
                        if (stackOrientation < margin) {
                            maxTopHeight += margin;
                        } else {
                            maxTopHeight += stackOrientation;
                        }
                    }
                }
                else if (id == PopupPart.POPUP_CONTENTTOPLEFT2.ordinal() || id == PopupPart.POPUP_CONTENTTOPRIGTH2.ordinal()) {
                    if (stackHeight == -1) {
                        stackHeight = height;
                        stackMargin = margin;
                    } else {

                        // --- add the larger height of the two items on that line
                        if (stackHeight < height) {
                            maxTopHeight += height;
                        } else {
                            maxTopHeight += stackHeight;
                        }

                        // --- add the larger margin of the two items on that line
                        if (stackMargin < margin) {
                            maxTopHeight += margin;
                        } else {
                            maxTopHeight += stackMargin;
                        }
                    }
                }

                // ------ ADD the items that are not stacked
                else if (id == PopupPart.POPUP_CONTENTTOP.ordinal() ||
                        id == PopupPart.POPUP_CONTENTTOPMIDDLE.ordinal() ||
                        id == PopupPart.POPUP_CONTENTBOTTOM1.ordinal() ||
                        id == PopupPart.POPUP_CONTENTBOTTOM2.ordinal()) {


                    // Hidden parts measure 0 here and add nothing.
                    height =  height + margin;
                    maxTopHeight +=(height);
                }
            }

            // e.g. a header of 60 and rows of 52 and 30 give totalHeight 142.
            totalHeight += (headerHeight  + maxTopHeight);

            if (headerItem == null) {
                headerItem = new PopupItem(PopupPart.POPUP_HEADER.ordinal(), R.id.POPUP_HEADER, layoutRes, popupView);
            }
            headerItem.setHeight(headerHeight);

            if (contentItem == null) {
                contentItem = new PopupItem(PopupPart.POPUP_CONTENT.ordinal(), R.id.POPUP_CONTENT, layoutRes, popupView);
            }
            contentItem.setHeight( maxTopHeight);
        }


        if (host != null) {

            // Passing the params back through setLayoutParams makes the host request a new layout
            // with the new height.
            ViewGroup.LayoutParams params = host.getLayoutParams();
            params.height = totalHeight;
            host.setLayoutParams(params);
        }
    }

    private void setPartVisibility(PopupPart part, boolean visible) {

        if (items != null && items.containsKey(part)) {

            PopupItem item = items.get(part);
            if (item != null) {

                // The enabled flag is set even when the view is not found.
                item.setEnabled(visible);

                item.setViewVisible(visible);
            }
        }
    }

    // Lays the popup out once no item is pending anymore.
    private void relayoutIfHidden() {
        boolean needRelayout = false;
        // Each posted runnable calls this after clearing its own item, so within one refresh only
        // the last to run sees nothing pending.
        for (PopupItem item : items.values()) {
            if (item.isActive()) {
                needRelayout = true;
                break;
            }
        }
        if (!needRelayout)
            layoutPopup();
    }

    /**
     * @param part Popup part of which the id is wanted.
     * @return The id of the given PopupPart in the popup layout, -1 if it has none
     */
    private int getPartViewId(PopupPart part) {

        int id = -1;

        // POPUP_HEADER and POPUP_CONTENT have no case and keep -1; their containers are wrapped by
        // headerItem and contentItem instead, while HEADERLEFT shares the header container's id.
        switch (part) {

            case POPUP_HEADERLEFT: {
                id = R.id.POPUP_HEADER;
            }
            break;

            case POPUP_HEADERMIDDLE: {
                id = R.id.POPUP_HEADERMIDDLE;
            }
            break;

            case POPUP_HEADERRIGHT: {
                id = R.id.POPUP_HEADERRIGHT;
            }
            break;

            case POPUP_CONTENTTOP: {
                id = R.id.POPUP_CONTENTTOP;
            }
            break;

            case POPUP_CONTENTTOPMIDDLE: {
                id = R.id.POPUP_CONTENTTOPMIDDLE;
            }
            break;


            case POPUP_CONTENTTOPLEFT1: {
                id = R.id.POPUP_CONTENTTOPLEFT1;
            }
            break;

            case POPUP_CONTENTTOPRIGTH1: {
                id = R.id.POPUP_CONTENTTOPRIGHT1;
            }
            break;


            case POPUP_CONTENTTOPLEFT2: {
                id = R.id.POPUP_CONTENTTOPLEFT2;
            }
            break;

            case POPUP_CONTENTTOPRIGTH2: {
                id = R.id.POPUP_CONTENTTOPRIGTH2;
            }
            break;

            case POPUP_CONTENTBOTTOM1: {
                id = R.id.POPUP_CONTENTBOTTOM1;
            }
            break;

            case POPUP_CONTENTBOTTOM2: {
                id = R.id.POPUP_CONTENTBOTTOM2;
            }
            break;
        }

        return id;
    }

    /***********************************************************************************************
     * ENUMS
     **********************************************************************************************/

    public enum PopupPart {

        /**
         * Ordinals serve as item ids and are compared only through ordinal(), so reordering keeps
         * those checks consistent.
         */
        POPUP_HEADER,

        POPUP_HEADERLEFT,
        POPUP_HEADERMIDDLE,
        POPUP_HEADERRIGHT,

        POPUP_CONTENT,

        POPUP_CONTENTTOP,
        POPUP_CONTENTTOPMIDDLE,
        POPUP_CONTENTTOPLEFT1,
        POPUP_CONTENTTOPRIGTH1,
        POPUP_CONTENTTOPLEFT2,
        POPUP_CONTENTTOPRIGTH2,
        POPUP_CONTENTBOTTOM1,
        POPUP_CONTENTBOTTOM2
    }
}
