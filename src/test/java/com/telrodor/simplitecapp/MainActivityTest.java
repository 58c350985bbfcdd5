/*
 * Drives MainActivity through its dashboard tiles, tile pages, back navigation and settings page,
 * and checks TileStateManager's header message without an activity. Each test first clears the
 * AppSettings singleton, which outlives a single test in the process. Most tests launch through
 * AppHost and then poll AppHost.run until asynchronous figures reach the views. The static helpers
 * read a TextView nested under a parent, tell whether a tagged fragment is resumed, and match the
 * next started VIEW intent. SplashAndRatingTest reuses them.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import telrodor.com.app.CleanStats;

/** The dashboard, its navigation and the settings page, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** AppSettings is a process-wide singleton: drops the row and database of an earlier test. */
    static void freshAppSettings() {
        // The fields are named by strings through reflection, so renaming either field in
        // AppSettings fails only at run time, inside this helper.
        ReflectionHelpers.setField(AppSettings.getInstance(), "settings", null);
        ReflectionHelpers.setField(AppSettings.getInstance(), "database", null);
        // Clearing AppHost.uncaught here means the empty check at the end of the dashboard test
        // sees only exceptions from that test.
        AppHost.uncaught.clear();
    }

    @Before
    public void freshSettings() {
        freshAppSettings();
    }

    static String text(Activity activity, int parentId, int id) {
        // The child is looked up under the given parent because the same ids, such as
        // textView_improvements_content, occur in every tile.
        return ((TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    static boolean resumed(Activity activity, String tag) {
        Fragment page = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but is not resumed counts as not shown, so the page that was left
        // reports false.
        return page != null && page.isResumed();
    }

    static void assertViewOpened(Activity activity, String url) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive launches. If nothing was started it returns null and getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void dashboardShowsFourTilesWithTheirFirstFigures() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB in total with 1 GiB available leaves 3 GiB in use, which the booster tile shows as
        // "3 GB".
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memory);

        MainActivity activity = AppHost.launch(4000).get();

        assertTrue(resumed(activity, "TILECONTAINER"));
        // No promo is stored in this test, so the splash helper stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.relLayout_splash_helper).getVisibility());
        assertEquals("3 GB", text(activity, R.id.tileView_systembooser, R.id.textView_improvements_content));
        assertEquals(activity.getString(R.string.android_system_booster_fragment_description),
                text(activity, R.id.tileView_systembooser, R.id.textView_description));
        // The storage figure arrives after the booster's. The loop runs at most 100 rounds of
        // AppHost.run(100) and stops at the first non-empty text, so a stall ends in the assertion
        // below instead of a hang.
        for (int i = 0; i < 100 && text(activity, R.id.tileView_storagecleaner, R.id.textView_improvements_content).isEmpty(); i++) {
            AppHost.run(100);
        }
        // nothing to clean in the empty test storage; "+" as the storage and call-log permissions are missing
        assertEquals("0 KB+", text(activity, R.id.tileView_storagecleaner, R.id.textView_improvements_content));
        assertEquals("0+", text(activity, R.id.tileView_privacycleaner, R.id.textView_improvements_content));
        assertEquals(activity.getString(R.string.affiliateadvertise_learn_more_description),
                text(activity, R.id.tileView_affiliateadvertise, R.id.textView_improvements_content));
        // the header sums up: the booster (3 of 4 GB in use) is BAD; the storage figure of the test
        // device is not fixed, so the storage may be BAD too
        String checking = activity.getString(R.string.overhead_state10);
        // The same bounded wait, this time until the header no longer shows overhead_state10.
        for (int i = 0; i < 100 && checking.equals(text(activity, R.id.overHeadAction_state, R.id.textView_small_name)); i++) {
            AppHost.run(100);
        }
        String header = text(activity, R.id.overHeadAction_state, R.id.textView_small_name);
        // The header text is passed as the failure message, so an unexpected state shows what was
        // actually read.
        assertTrue(header, header.equals(activity.getString(R.string.overhead_state3))
                || header.equals(activity.getString(R.string.overhead_state12)));
        // Any exception that AppHost collected during the run fails the test, with the list
        // printed as the message.
        assertTrue(AppHost.uncaught.toString(), AppHost.uncaught.isEmpty());
    }

    @Test
    public void tileOpensItsPageAndBackReturnsThenFinishes() {
        MainActivity activity = AppHost.launch(1000).get();

        // As with the ButtonViews, the click goes to the tile's inner relLayout_root.
        activity.findViewById(R.id.tileView_storagecleaner).findViewById(R.id.relLayout_root).performClick();
        AppHost.run(1500);
        assertTrue(resumed(activity, "STORAGECLEANERLIST"));
        assertFalse(resumed(activity, "TILECONTAINER"));
        // The move-back control is VISIBLE only while a tile page is open; the assertions after
        // back check that it is GONE again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relLayout_moveback).getVisibility());

        activity.onBackPressed();
        AppHost.run(1500);
        assertTrue(resumed(activity, "TILECONTAINER"));
        assertEquals(View.GONE, activity.findViewById(R.id.relLayout_moveback).getVisibility());
        // the snapshot taken on leaving no longer covers the tiles
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_snapshoot).getVisibility());
        // The first back press only navigates back to the tiles; a second press on the dashboard
        // finishes the activity.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsStoreTheOptInOpenTheLinksAndGoBack() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity activity = AppHost.launch(1000).get();

        activity.findViewById(R.id.imageView_settings_icon).performClick();
        AppHost.run(1500);
        assertTrue(resumed(activity, "SETTINGS"));
        // The version label joins the version string and "1.0" with a space.
        assertEquals(activity.getString(R.string.version) + " 1.0", ((TextView) activity.findViewById(R.id.textView_version_text)).getText().toString());

        TextView checkBox = activity.findViewById(R.id.checkBox_analytics);
        // The expected value is read before the click, so the test holds whichever way the
        // checkbox starts. The row is then read back through a new DatabaseHelper, which shows the
        // flip reached the MAINTABLE, not only the cached settings.
        boolean optedIn = AppSettings.getInstance().getSettings().getAutoClean();
        checkBox.performClick();
        CleanStats row = (CleanStats) new DatabaseHelper(activity).queryAllObjects(DatabaseHelper.TableType.MAINTABLE, 5).get(0);
        assertEquals(!optedIn, row.getAutoClean());

        activity.findViewById(R.id.textView_newsfeed_link).performClick();
        assertViewOpened(activity, activity.getString(R.string.product_website_http_settings));
        activity.findViewById(R.id.textView_footer_privacypolicy).performClick();
        assertViewOpened(activity, activity.getString(R.string.privacy_policy_link));
        activity.findViewById(R.id.textView_footer_termsofuse).performClick();
        assertViewOpened(activity, activity.getString(R.string.terms_of_use_link));
        activity.findViewById(R.id.buttonview_ratebtn).findViewById(R.id.relLayout_btn_root).performClick();
        assertViewOpened(activity, "market://details?id=" + activity.getPackageName());

        // Tapping the dashboard screenshot leads back to the tiles, and the settings icon is
        // VISIBLE again.
        activity.findViewById(R.id.imageView_dashboard_screenshot).performClick();
        AppHost.run(1500);
        assertTrue(resumed(activity, "TILECONTAINER"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_settings_icon).getVisibility());
    }

    @Test
    public void headerMessageRanksTheAreas() {
        Context context = RuntimeEnvironment.getApplication();
        // No activity is launched: the two managers are wired to each other directly, and the
        // fragment manager receives null as its first argument.
        TileStateManager states = new TileStateManager();
        states.setTileContainer(new TileFragmentManager(null, states));

        // a call log entry rates privacy NORMAL
        states.setTileState(FragmentType.CALLLIST, TileState.NORMAL);
        // The privacy tile itself is updated as GOOD, yet its NORMAL call list sets the message to
        // overhead_state8 and the overall state to NORMAL.
        states.updateTile(FragmentType.PRIVACYCLEANERLIST, TileState.GOOD);
        assertEquals(context.getString(R.string.overhead_state8), states.getMessage());
        assertEquals(TileState.NORMAL, states.getOverallState());

        // a second NORMAL area gives the summary
        states.updateTile(FragmentType.STORAGECLEANERTILE, TileState.NORMAL);
        // With privacy and storage both NORMAL, the message becomes the combined overhead_state11.
        assertEquals(context.getString(R.string.overhead_state11), states.getMessage());

        // a BAD area alone names itself and outranks the NORMAL ones
        states.setTileState(FragmentType.CALLLIST, TileState.GOOD);
        // The call list is back to GOOD, so storage is the only BAD area. The message is
        // overhead_state6 and the overall state is BAD.
        states.updateTile(FragmentType.STORAGECLEANERTILE, TileState.BAD);
        assertEquals(context.getString(R.string.overhead_state6), states.getMessage());
        assertEquals(TileState.BAD, states.getOverallState());
    }
}
