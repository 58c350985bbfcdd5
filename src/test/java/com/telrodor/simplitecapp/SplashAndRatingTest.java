/*
 * Launches MainActivity in different stored states and follows three flows. A stored newsfeed
 * promo is shown in the splash and its link opened. Without a promo, the splash stays hidden while
 * the service is bound and its repeating alarm set. A clean is followed by the rating popup and
 * its store link. A last test calls RatingUtils.shouldShowRating directly and records each answer
 * through an EventDispatcher to show what holds the popup back. Settings are cleared before each
 * test through MainActivityTest's helper, because clean counts live in the singleton.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.ServiceConnection;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.galtalor.Tiles.MobileSync.TelrodorService;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.RatingUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import telrodor.com.app.CleanStats;
import telrodor.com.dispatch.EventDispatcher;

/** The newsfeed promo in the splash, the service started without one, and the rating popup after a clean. */
@RunWith(RobolectricTestRunner.class)
public class SplashAndRatingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        MainActivityTest.freshAppSettings();
    }

    private boolean boundByMainActivity() {
        // Every bound connection of the app is scanned. One declared inside MainActivity, as an
        // inner or anonymous class, marks the activity's own binding. getEnclosingClass is null
        // for top-level classes, so those never match.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == MainActivity.class) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void storedPromoIsShownMarkedShownAndOpensItsLink() {
        DatabaseHelper store = new DatabaseHelper(app);
        DownloadItem older = new DownloadItem();
        older.setMimeType("An older promo");
        // The older item keeps its default state and is stored first, so it comes back at index 0.
        store.insertObject(null, older, DatabaseHelper.TableType.NEWSFEED, 5);
        // a notified promo wins over a downloaded one
        DownloadItem promo = new DownloadItem();
        promo.setState(DownloadItem.DownloadState.NOTIFIED);
        // In these items setMimeType carries the promo text, setFileName the button label and
        // setDescription the link, as the assertions below show.
        promo.setMimeType("A faster phone in one tap");
        promo.setFileName("Learn more");
        promo.setDescription("https://example.com/promo");
        store.insertObject(null, promo, DatabaseHelper.TableType.NEWSFEED, 5);

        MainActivity activity = AppHost.launch(1000).get();

        // A promo was found, so the splash helper is VISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relLayout_splash_helper).getVisibility());
        assertEquals("A faster phone in one tap", ((TextView) activity.findViewById(R.id.textView_splash_contenttext)).getText().toString());
        ButtonView more = activity.findViewById(R.id.buttonview_popup_morebtn);
        assertEquals("LEARN MORE", more.getText());
        List<Object> stored = store.queryAllObjects(DatabaseHelper.TableType.NEWSFEED, 5);
        // The promo on screen is now SHOWN, and the older item reads DOWNLOADED.
        assertEquals(DownloadItem.DownloadState.DOWNLOADED, ((DownloadItem) stored.get(0)).getState());
        assertEquals(DownloadItem.DownloadState.SHOWN, ((DownloadItem) stored.get(1)).getState());
        // While the promo splash is up, the activity has not yet bound the service.
        assertFalse(boundByMainActivity());

        more.findViewById(R.id.relLayout_btn_root).performClick();
        MainActivityTest.assertViewOpened(activity, "https://example.com/promo");
        // After the link opens, the run lets the splash finish hiding.
        AppHost.run(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.relLayout_splash_helper).getVisibility());
    }

    @Test
    public void withoutPromoTheServiceIsBoundAndItsAlarmSet() {
        MainActivity activity = AppHost.launch(4000).get();

        assertTrue(boundByMainActivity());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent targets TelrodorService and repeats every 60000 ms, one
        // minute.
        assertEquals(TelrodorService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(60000L, alarm.interval);
        assertEquals(View.GONE, activity.findViewById(R.id.relLayout_splash_helper).getVisibility());
    }

    @Test
    public void ratingPopupAfterACleanOpensTheStorePage() {
        // four boosts before, installed long ago, from another store than Google Play
        for (int i = 0; i < 4; i++) {
            // Each setListener(BOOST) call counts one boost. The last test shows this: three calls
            // and one check give a count of 4.
            AppSettings.getInstance().setListener(CleanStats.StatCategory.BOOST);
        }
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        MainActivity activity = AppHost.launch(1000).get();
        activity.findViewById(R.id.tileView_systembooser).findViewById(R.id.relLayout_root).performClick();
        AppHost.run(1500);
        Fragment page = activity.getFragmentManager().findFragmentByTag("SYSTEMBOOSTERLIST");

        // the overhead view's result animation ends
        OverheadActionView overhead = page.getView().findViewById(R.id.overHeadAction_state);
        // The animation callbacks are called directly with a null Animation, start before end. The
        // end of the result animation is followed by the rating popup here.
        overhead.onAnimationStart((Animation) null);
        overhead.onAnimationEnd((Animation) null);
        View popup = activity.findViewById(R.id.relLayout_popup_container);
        for (int i = 0; i < 50 && popup.getVisibility() != View.VISIBLE; i++) {
            AppHost.run(100);
        }
        assertEquals(View.VISIBLE, popup.getVisibility());
        // getFinished turns true once the popup is shown. The last test expects it to stay false
        // when every check answers false.
        assertTrue(AppSettings.getInstance().getSettings().getFinished());

        popup.findViewById(R.id.buttonview_playstore_btn).findViewById(R.id.relLayout_btn_root).performClick();
        MainActivityTest.assertViewOpened(activity, "amzn://apps/android/?p=" + activity.getPackageName());
        // Opening the store page also closes the popup.
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void ratingWaitsForFiveCleansAnOldInstallAndNoCrash() {
        final List<Object> answers = new ArrayList<>();
        // Records the value passed with each message, so the test sees the answer of every
        // shouldShowRating call.
        EventDispatcher dispatcher = new EventDispatcher() {
            @Override
            public void onMessage(String name, Object show) {
                answers.add(show);
            }
        };
        // Three earlier boosts plus the call below make four, the count asserted next.
        for (int i = 0; i < 3; i++) {
            AppSettings.getInstance().setListener(CleanStats.StatCategory.BOOST);
        }
        // the fourth clean is too early, and is counted
        RatingUtils.shouldShowRating(dispatcher, app, CleanStats.StatCategory.BOOST);
        assertEquals(4, AppSettings.getInstance().getSettings().getCountFor(CleanStats.StatCategory.BOOST));
        // a recorded crash holds it back
        AppSettings.getInstance().resetDefaults();
        RatingUtils.shouldShowRating(dispatcher, app, CleanStats.StatCategory.BOOST);
        // so does an install younger than two days
        AppSettings.getInstance().getSettings().setEventCount(0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        RatingUtils.shouldShowRating(dispatcher, app, CleanStats.StatCategory.BOOST);

        // Three calls give three false answers, in order, and getFinished stays false because no
        // popup was shown.
        assertEquals("[false, false, false]", answers.toString());
        assertFalse(AppSettings.getInstance().getSettings().getFinished());
    }
}
