/*
 * Exercises SplashController against view trees built by hand: each test creates RelativeLayouts
 * and ButtonViews under the resource ids the controller works with, sets a mode and texts, calls
 * show (and in the first test hide), then checks visibility, button labels and which Host
 * callbacks fire. Host is the ThumbnailCache the controller is constructed with. It stores nothing
 * and logs only the dismiss and link callbacks, in order, so a sequence of clicks can be checked
 * as one string.
 */
package com.telrodor.simplitecapp.GUI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TelrodorApp.class)
public class SplashControllerTest {

    /** Records the splash callbacks. */
    private static class Host implements ThumbnailCache {
        /**
         * Filled in callback order; the first test compares its toString, so the order of the
         * clicks fixes the expected "[dismissed, link]".
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Reports success without keeping the bitmap, and getBitmap below always returns null, so
         * every cache lookup misses.
         */
        @Override
        public boolean putBitmap(int key, Bitmap bitmap) {
            return true;
        }

        @Override
        public Bitmap getBitmap(int key) {
            return null;
        }

        /**
         * Does nothing, so no icon image is set during these tests.
         */
        @Override
        public void setIcon(ImageView icon, int iconId) {
        }

        @Override
        public void onSplashDismissed() {
            calls.add("dismissed");
        }

        @Override
        public void onSplashLinkClicked() {
            calls.add("link");
        }
    }

    /**
     * Sets the id and a fixed 200 by 100 layout, then returns the child so the caller can add and
     * cast it to its concrete type in one expression.
     */
    private static View add(RelativeLayout parent, View child, int id) {
        child.setId(id);
        parent.addView(child, new RelativeLayout.LayoutParams(200, 100));
        return child;
    }

    @Test
    public void showsAPromoTextAndButtons() {
        // setup drives the activity through create, start and resume, so the views attached below
        // live in a running activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout screen = new RelativeLayout(activity);
        RelativeLayout main = (RelativeLayout) add(screen, new RelativeLayout(activity), R.id.relLayout_fullscreen_root);
        // The splash root only needs an id that differs from the resource ids; generateViewId
        // supplies one.
        RelativeLayout splash = (RelativeLayout) add(screen, new RelativeLayout(activity), View.generateViewId());
        TextView text = (TextView) add(splash, new TextView(activity), R.id.textView_splash_contenttext);
        RelativeLayout buttons = (RelativeLayout) add(splash, new RelativeLayout(activity), R.id.relLayout_splashbtn_container);
        ButtonView ok = (ButtonView) add(buttons, new ButtonView(activity, Robolectric.buildAttributeSet().build()), R.id.buttonview_popup_okbtn);
        ButtonView more = (ButtonView) add(buttons, new ButtonView(activity, Robolectric.buildAttributeSet().build()), R.id.buttonview_popup_morebtn);
        // Attaching the tree to the activity matters because show receives only the activity and
        // the splash, yet the main root beside the splash must still be found and hidden.
        activity.setContentView(screen);

        Host host = new Host();
        SplashController controller = new SplashController(host);
        // NEWSFEED together with a more-button text is the case in which the OK button is
        // relabelled as cancel, as checked below.
        controller.setMode(SplashController.SplashMode.NEWSFEED);
        controller.setContentText("New in this version");
        controller.setMoreButton("Read more");
        controller.show(activity, splash);

        // The main screen becomes INVISIBLE, not GONE, while the splash is up.
        assertEquals(View.INVISIBLE, main.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("New in this version", text.getText().toString());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // With a more button the OK button turns into "cancel"
        assertEquals(activity.getString(R.string.button_cancel_text).toUpperCase(), ok.getText());
        // Labels are upper-cased: "Read more" becomes "READ MORE".
        assertEquals("READ MORE", more.getText());

        // Each press goes to the inner relLayout_btn_root of the ButtonView. OK is pressed before
        // more, so the log reads dismissed, then link.
        ok.findViewById(R.id.relLayout_btn_root).performClick();
        more.findViewById(R.id.relLayout_btn_root).performClick();
        assertEquals("[dismissed, link]", host.calls.toString());

        // hide restores the main root to VISIBLE but leaves the button container GONE, not VISIBLE
        // as it was after show.
        controller.hide(activity, splash);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void customOkTextReplacesTheModeText() {
        // This tree has no relLayout_fullscreen_root, so show runs with only the splash and its
        // buttons present.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout splash = new RelativeLayout(activity);
        RelativeLayout buttons = (RelativeLayout) add(splash, new RelativeLayout(activity), R.id.relLayout_splashbtn_container);
        ButtonView ok = (ButtonView) add(buttons, new ButtonView(activity, Robolectric.buildAttributeSet().build()), R.id.buttonview_popup_okbtn);
        activity.setContentView(splash);

        SplashController controller = new SplashController(new Host());
        controller.setMode(SplashController.SplashMode.WHATSNEW);
        // The custom text replaces WHATSNEW's own label and is upper-cased as well: "Got it"
        // becomes "GOT IT".
        controller.setOkButtonText("Got it");
        controller.show(activity, splash);

        assertEquals("GOT IT", ok.getText());
    }

    @Test
    public void normalModeShowsNoButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout splash = new RelativeLayout(activity);
        RelativeLayout buttons = (RelativeLayout) add(splash, new RelativeLayout(activity), R.id.relLayout_splashbtn_container);
        // No setMode call follows, so show runs in the controller's initial mode, which the test
        // name calls normal. The container starts GONE and must still be GONE afterwards; this
        // tree is never attached to the activity.
        buttons.setVisibility(View.GONE);

        new SplashController(new Host()).show(activity, splash);

        assertEquals(View.GONE, buttons.getVisibility());
    }
}
