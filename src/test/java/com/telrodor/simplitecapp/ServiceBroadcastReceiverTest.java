/*
 * Covers two paths through the service broadcast receiver. The first is package removal: the
 * removed package's leftover folder on external storage is measured, and when checking is enabled
 * the size goes into the SHOWPOPUP preferences and MainActivity is started to offer a clean. The
 * removal test follows that size into the popup text, presses delete, and then checks the folder,
 * the toast and that a later resume shows nothing. The second path is a restart broadcast, which
 * starts MainActivity only when the stored crash time lies within five seconds.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.CrashTimestampStore;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TelrodorApp.class)
public class ServiceBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences popupPrefs() {
        // Mode 0 is MODE_PRIVATE. This is the preferences file in which the tests expect the
        // leftoverSize key.
        return app.getSharedPreferences("SHOWPOPUP", 0);
    }

    /**
     * Hands the removal broadcast to the manifest's receiver. Robolectric keeps only the filter's
     * action, not its data scheme, so a sendBroadcast with package data would reach no receiver.
     */
    private void packageRemoved(String pkg) {
        String action = Intent.ACTION_PACKAGE_FULLY_REMOVED;
        // The receiver is taken from the manifest registrations matched by action; get(0) throws
        // if none is registered for it.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(action)).get(0);
        // The removed package travels as a package: URI in the intent data.
        receiver.onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
        AppHost.run(300);
    }

    private File leftOverDir(String pkg) throws IOException {
        // The folder is Android/data/<package> under external storage. Writing 3000 zero bytes to
        // cache.bin gives the check a non-empty size to report.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg);
        FileUtils.writeByteArrayToFile(new File(dir, "cache.bin"), new byte[3000]);
        return dir;
    }

    @Test
    public void removalOffersTheLeftOversInAppAndCleanDeletesThem() throws IOException {
        // Checking is on here, so the removal must lead to a popup. The second test turns it off
        // and expects nothing to happen.
        AppSettings.getInstance().setEnabled(true);
        File dir = leftOverDir("org.example.removed");

        packageRemoved("org.example.removed");
        // A bounded wait of up to 250 rounds of AppHost.run(100) for the receiver to store the
        // size.
        for (int i = 0; i < 250 && !popupPrefs().contains("leftOverSize"); i++) {
            AppHost.run(100);
        }

        // No overlay permission: the size is stored and the app is launched to show it
        String size = popupPrefs().getString("leftOverSize", "");
        // Only non-emptiness is checked here; the popup text below must contain this exact string.
        assertFalse(size.isEmpty());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Launching the activity must show the popup container with the stored size.
        ActivityController<MainActivity> controller = AppHost.launch(1000);
        MainActivity activity = controller.get();
        View host = activity.findViewById(R.id.relLayout_popup_container);
        assertEquals(View.VISIBLE, host.getVisibility());
        TextView content = (TextView) host.findViewById(R.id.POPUP_CONTENTTOPMIDDLE);
        assertTrue(content.getText().toString(), content.getText().toString().contains(size));

        // The toast count before the click is the baseline. The loop waits for one more toast,
        // after which the folder and the popup are checked.
        int toasts = ShadowToast.shownToastCount();
        host.findViewById(R.id.buttonview_popup_deltoplevelbutton).findViewById(R.id.relLayout_btn_root).performClick();
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == toasts; i++) {
            AppHost.run(100);
        }

        // The whole Android/data/<package> folder is removed, not only cache.bin.
        assertFalse(dir.exists());
        assertEquals(app.getString(R.string.toplevelpopup_cleansuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.getVisibility());
        // Nothing is left stored: the next resume shows no popup
        controller.pause().resume();
        AppHost.run(300);
        assertEquals(View.GONE, host.getVisibility());
    }

    @Test
    public void disabledCheckIgnoresTheRemoval() throws IOException {
        AppSettings.getInstance().setEnabled(false);
        File dir = leftOverDir("org.example.removed2");

        packageRemoved("org.example.removed2");
        // A fixed wait is used instead of a poll, since success here means that nothing happens.
        AppHost.run(700);

        assertFalse(popupPrefs().contains("leftOverSize"));
        // null means that no activity launch was recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(dir.exists());
    }

    @Test
    public void crashBroadcastRelaunchesOnlyWithinFiveSeconds() {
        // The store holds the crash time that the restart broadcast is measured against.
        CrashTimestampStore store = new CrashTimestampStore(app);
        Intent restart = new Intent(app, ServiceBroadcastReceiver.class);

        // One second ago falls inside the five-second window. MainActivity is started with
        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from outside an activity requires.
        store.saveLastCrashTimestamp(System.currentTimeMillis() - 1000);
        app.sendBroadcast(restart);
        AppHost.run(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Six seconds ago lies outside the window, so no launch follows.
        store.saveLastCrashTimestamp(System.currentTimeMillis() - 6000);
        app.sendBroadcast(restart);
        AppHost.run(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
