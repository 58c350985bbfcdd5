/*
 * Keeps the views of one tile and loads its icon through two reusable BackgroundTask objects, an
 * icon task and a wait task. updateInfo stores the item and starts the icon task at once when no
 * load is pending. Otherwise it starts the wait task, which polls iconReady and then reports
 * WaitCallback so loadIcon runs again. The icon task builds an IconResult from the item's
 * description and reports IconCallback; the callback applies the drawable only if its name still
 * matches the current item.
 */
package com.telrodor.simplitecapp.GUI;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;

public class TileHolder {
    public RelativeLayout container;
    public TextView title;
    public ImageView icon;
    public List<TextView> titleViews;
    public List<TextView> descriptionViews;
    public RelativeLayout detailLayout;
    public ImageView[] icons = new ImageView[3];
    public ProgressBar progressBar;
    public ImageButton actionButton;
    public ImageView detailIcon;

    private DrawableProvider iconProvider = null;
    private ItemData tileInfo = null;

    private IconTask waitThread = null;
    private IconTask iconThread = null;

    private TaskCallback callbackHandler = null;
    /**
     * Shared flag: false from loadIcon until the icon result is handled or the wait task gives up.
     * It starts true so the first updateInfo loads at once.
     */
    private boolean iconReady = true;

    public TileHolder(DrawableProvider iconMaker) {
        this.iconProvider = iconMaker;

        titleViews = new ArrayList<>();
        descriptionViews = new ArrayList<>();
    }

    /**
     * One lazily created TaskCallback receives the reports of both tasks.
     */
    public EventDispatcher getCallback() {
        if (callbackHandler == null) {
            callbackHandler = new TaskCallback();
        }

        return callbackHandler;
    }

    /**
     * With remove true the drawable is applied only while the icon view is shown; with remove
     * false it is always applied.
     */
    public void setIcon(Drawable drawable, boolean remove) {
        if (icon != null) {
            if (remove && icon.isShown()) {
                icon.setImageDrawable(drawable);
            } else if (!remove) {
                icon.setImageDrawable(drawable);
            }
        }
    }

    public void updateInfo(ItemData info) {
        tileInfo = info;

        if (iconThread == null || (iconThread.isFinished() && iconReady)) {
            loadIcon();
        } else {
            // Wait until the running icon task is done before loading again
            if (waitThread == null || waitThread.isFinished()) {
                // Only one wait task runs at a time, and loadIcon reads tileInfo when it starts.
                // Several updates during one load therefore collapse into one reload of the latest
                // item.
                if (waitThread == null) {
                    waitThread = new IconTask(TaskType.WaitThread);
                }

                waitThread.startWith(getCallback());
            }
        }
    }

    private void loadIcon() {
        if (iconThread == null || (iconThread.isFinished() && iconReady)) {
            iconReady = false;

            if (iconThread == null) {
                iconThread = new IconTask(TaskType.ICON);
            }

            iconThread.setIconName(tileInfo.getDescription());
            iconThread.startWith(getCallback());
        }
    }

    public class TaskCallback extends EventDispatcher {
        @Override
        public void onMessage(String message, Object data) {
            // iconReady is set true even for a null or mismatched result. For example, a holder
            // reused for item B while A's icon loads drops the result named A, and the waiting
            // task then loads B.
            if (message.equals("IconCallback")) {
                if (data != null && data.getClass().equals(IconResult.class)) {
                    IconResult result = (IconResult) data;

                    if (result != null && tileInfo != null) {
                        String itemName = tileInfo.getDescription();

                        if (itemName != null && !itemName.isEmpty() && itemName.equals(result.getName())) {
                            setIcon(result.getIcon(), true);
                        }
                    }
                }

                iconReady = true;
            } else if (message.equals("WaitCallback")) {
                loadIcon();
            }
        }
    }

    private class IconTask extends BackgroundTask {
        private String iconName = null;

        public IconTask(TaskType type) {
            super(type.ordinal());
        }

        @Override
        public void onTaskDone() {
            if (!isStopped()) {
                IconResult result = null;

                // The group is the TaskType ordinal passed to the constructor, so the enum order
                // must stay ICON, WaitThread.
                switch (TaskType.values()[getGroup()]) {
                    case ICON:
                        // A missing name or provider still reports, with a null result, so the
                        // callback still sets iconReady.
                        if (iconName != null && !iconName.isEmpty() && iconProvider != null) {
                            result = new IconResult(iconName, iconProvider.loadDrawable(iconName));
                        }

                        report("IconCallback", result);
                        break;
                    case WaitThread:
                        boolean running = true;
                        while (!iconReady && running) {
                            running = waitFor(50, 25);
                        }

                        // When waitFor returns false the wait ends without WaitCallback, so the
                        // pending reload is dropped. iconReady is forced true so the next
                        // updateInfo loads directly.
                        if (running) {
                            report("WaitCallback", null);
                        } else {
                            iconReady = true;
                        }

                        break;
                }
            }
        }

        public void setIconName(String iconName) {
            this.iconName = iconName;
        }
    }

    private enum TaskType {
        ICON, WaitThread
    }
}
