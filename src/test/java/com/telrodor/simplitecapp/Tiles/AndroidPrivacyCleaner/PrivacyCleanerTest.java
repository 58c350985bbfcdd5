/*
 * Drives the privacy cleaner's pages under Robolectric. One in-memory content provider serves the
 * call log and browser tables, a URL handler makes the device look online, and setUp writes a JPEG
 * carrying GPS EXIF tags. Each page test launches MainActivity, waits for the privacy tile's scan,
 * and opens pages by clicking the tile and list rows. It then presses a footer button and polls
 * the provider's static tables or the photo's EXIF until the expected change shows. setUp resets
 * the tables and the delete log before every test, and launch must set the shared controller field
 * before a test pauses or resumes it.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.Tiles.CleanerController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import telrodor.com.app.ItemData;

/**
 * The privacy cleaner's jobs through its pages as the app opens them: the summary page from the
 * dashboard tile, and the call, GPS and browser pages from its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCleanerTest {

    /**
     * Package that setUp registers as the handler for web view and launcher intents.
     */
    static final String CHROME = "com.android.chrome";

    /** Tables of string rows; a delete "column=?" is logged and removes the matching rows. */
    public static class TableProvider extends ContentProvider {
        /**
         * Each delete appends its selection and first argument joined, so "_id=?" and "2" give
         * "_id=?2"; the list is static so the test sees what either registered provider instance
         * logged.
         */
        static final List<String> deletes = new ArrayList<>();
        /**
         * The current rows of each table; setUp replaces them and deletes remove from them, so
         * assertions read the live contents.
         */
        static List<String[]> calls, history, searches;

        static List<String[]> rows(Uri uri) {
            String path = uri.getLastPathSegment();
            // The table is picked by the URI's last path segment: "calls" and "bookmarks" pick two
            // tables and any other segment falls to the search table, whichever authority was
            // used.
            return "calls".equals(path) ? calls : "bookmarks".equals(path) ? history : searches;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String path = uri.getLastPathSegment();
            // The column names follow the same path choice and must line up with the cell order
            // passed to rows() in setUp, e.g. a bookmarks row is id, title, url, visits, date;
            // projection, selection and sort order are ignored.
            MatrixCursor c = new MatrixCursor("calls".equals(path) ? new String[] {"_id", "number", "name"}
                    : "bookmarks".equals(path) ? new String[] {"_id", "title", "url", "visits", "date"}
                    : new String[] {"_id", "search", "date"});
            for (String[] r : rows(uri)) c.addRow(r);
            return c;
        }
        @Override public int delete(Uri uri, String s, String[] a) {
            deletes.add(s + a[0]);
            // The column to match follows the selection's prefix: url is cell 2 of a history row,
            // search is cell 1 of a search row, and anything else, such as an _id selection,
            // matches cell 0.
            int column = s.startsWith("url") ? 2 : s.startsWith("search") ? 1 : 0;
            // All matching rows go, so one "search=?weather" delete clears both weather rows; the
            // return is 1 or 0, not the number removed.
            return rows(uri).removeIf(r -> r[column].equals(a[0])) ? 1 : 0;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    File photo;

    @Before
    public void setUp() throws Exception {
        // Must run before the app starts, since the URL handler factory is JVM-wide.
        onlineWithoutLeavingTheHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TableProvider.deletes.clear();
        // Width 3 gives three calls: Ann twice on one number (ids 1 and 3) and Bob once on another
        // (id 2).
        TableProvider.calls = rows(3, "1", "555-1", "Ann", "2", "555-2", "Bob", "3", "555-1", "Ann");
        // Width 5 gives three history rows: two on one host with 2 and 3 visits, and one on a
        // second host with 1 visit.
        TableProvider.history = rows(5, "1", "News", "http://news.example.org/a", "2", "1000",
                "2", "News B", "http://news.example.org/b", "3", "2000", "3", "Mail", "http://mail.example.org/", "1", "3000");
        TableProvider.searches = rows(3, "1", "weather", "1000", "2", "weather", "2000", "3", "maps", "3000");
        // One provider class serves both authorities; rows() tells the tables apart by path alone.
        Robolectric.setupContentProvider(TableProvider.class, "call_log");
        // Chrome, the default browser, has its history and searches in the system browser provider.
        Robolectric.setupContentProvider(TableProvider.class, "browser");
        installBrowser(CHROME);

        photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        // ExifInterface edits an existing image file, so a plain 64x48 JPEG is written first with
        // the JVM's ImageIO.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF keeps each coordinate as degree, minute and second rationals: 52 + 31/60 + 12/3600
        // = 52.52 and 13 + 24/60 + 36/3600 = 13.41, the values the GPS test expects on the map
        // marker.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,31/1,12/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "13/1,24/1,36/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
    }

    @Test
    public void summaryCountsEachRowAndCleansAll() {
        Fragment page = openSummary(launch());
        ListView summary = list(page);
        // The tests treat positions 1 to 3 as the call, GPS and browser rows, which is what their
        // row clicks rely on.
        assertEquals(2 + 1 + 1, summary.getAdapter().getCount());
        assertEquals("3", rowCount(summary, 1));
        assertEquals("1", rowCount(summary, 2));
        // Four browser entries: two hosts plus two search terms after grouping, not the six raw
        // rows.
        assertEquals("4", rowCount(summary, 3));

        // Clean all takes the calls and every browser, and leaves the photos.
        footer(page);
        await(() -> TableProvider.calls.isEmpty() && TableProvider.history.isEmpty() && TableProvider.searches.isEmpty());
        // Still true afterwards: the photo keeps its GPS position through a clean-all.
        assertTrue(exifLatLong(new float[2]));
    }

    @Test
    public void callLogListsTwoGroupsAndCleansOne() {
        // The user grants exactly what the app asks for; the dialog closes and the page resumes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        MainActivity activity = launch();
        Fragment summary = openSummary(activity);
        // Launching with the call permissions denied makes the app request them; granting exactly
        // the last requested set and then pausing and resuming through the shared controller lets
        // the page read the log.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        controller.pause().resume();
        AppHost.run(1500);
        click(list(summary), 1);
        Fragment page = page(activity, FragmentType.CALLLIST);
        ListView calls = list(page);
        // Header plus two groups: the three calls fold into one group per number and name.
        await(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1 + 2);

        // Group order isn't fixed, so Bob's position is found first; 3 - bob is then the other one
        // (1 gives 2, 2 gives 1).
        int bob = ((PrivacyGroup) calls.getAdapter().getItem(1)).getSummary().equals("Bob") ? 1 : 2;
        assertEquals(1, ((PrivacyGroup) calls.getAdapter().getItem(bob)).getCount());
        assertEquals(2, ((PrivacyGroup) calls.getAdapter().getItem(3 - bob)).getCount());
        click(calls, bob);
        footer(page);

        await(() -> TableProvider.calls.size() == 2);
        // Exactly one delete, by id: only Bob's call is removed and Ann's two stay.
        assertEquals(Arrays.asList("_id=?2"), TableProvider.deletes);
    }

    @Test
    public void browserDeletesByUrlAndTermThenOffersChromeHistory() {
        MainActivity activity = launch();
        click(list(openSummary(activity)), 3);
        Fragment page = page(activity, FragmentType.ACTIVEBROWSERLIST);
        ListView entries = list(page);
        await(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1 + 4);
        // History groups by host and adds up the visits; searches group by term.
        for (int i = 1; i <= 4; i++) {
            SearchHistoryItem entry = (SearchHistoryItem) entries.getAdapter().getItem(i);
            // The two rows on that host have 2 and 3 visits, summed to 5.
            if (entry.getTitle().equals("news.example.org")) assertEquals(5, entry.getCount());
            // A search group's urls are the ids of its rows, here 1 and 2.
            if (entry.getTitle().equals("weather")) assertEquals(Arrays.asList("1", "2"), entry.getUrls());
        }

        footer(page);
        await(() -> TableProvider.history.isEmpty() && TableProvider.searches.isEmpty());
        // Every history url is deleted singly and each term once; containsAll lets further entries
        // and any order pass.
        assertTrue(TableProvider.deletes.toString(), TableProvider.deletes.containsAll(Arrays.asList(
                "url=?http://news.example.org/a", "url=?http://news.example.org/b", "url=?http://mail.example.org/",
                "search=?weather", "search=?maps")));

        // Chrome keeps what it holds itself: the popup offers its own history page.
        await(() -> shown(activity.getWindow().getDecorView(), R.id.buttonview_popup_chromebutton) != null);
        // shown() takes the first visible view with that id, so a hidden view sharing the id is
        // never clicked.
        shown(activity.getWindow().getDecorView(), R.id.buttonview_popup_chromebutton).findViewById(R.id.relLayout_btn_root).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("chrome://history", started.getDataString());
    }

    @Test
    public void gpsListsPhotoWithNumberedMarkerAndCleanBlanksPosition() throws IOException {
        MainActivity activity = launch();
        click(list(openSummary(activity)), 2);
        Fragment page = page(activity, FragmentType.GPSDATALIST);
        ListView photos = list(page);
        await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1 + 1);
        LocationPhotoItem item = (LocationPhotoItem) photos.getAdapter().getItem(1);
        assertEquals(photo.getAbsolutePath(), item.getPath());

        // The marker is set some time after the row appears, so it is awaited on its own.
        await(() -> item.getMarker() != null);
        assertEquals(1, item.getPosition());
        // The marker's options and position are read by reflection by field name, so renaming
        // those fields breaks this line.
        Object position = ReflectionHelpers.getField(ReflectionHelpers.getField(item.getMarker(), "options"), "position");
        assertEquals(52.52, ReflectionHelpers.<Double>getField(position, "latitude"), 0.001);
        assertEquals(13.41, ReflectionHelpers.<Double>getField(position, "longitude"), 0.001);

        footer(page);
        // The footer opens a confirmation popup, and its delete button starts the clean.
        shown(activity.getWindow().getDecorView(), R.id.buttonview_popup_deldownloadsbutton).findViewById(R.id.relLayout_btn_root).performClick();
        // Starts non-zero so the await passes only once getLatLong has written zeros: the clean
        // leaves a 0,0 position in the tags, and with no tags getLatLong would return false.
        float[] latLong = {52, 13};
        await(() -> exifLatLong(latLong) && latLong[0] == 0 && latLong[1] == 0);
    }

    @Test
    public void callsGroupByNumberAndName() {
        // The same number under two names, and a null and an empty name on a second number.
        TableProvider.calls = rows(3, "1", "555-1", "Ann", "2", "555-1", "Annie", "3", "555-9", null, "4", "555-9", "");
        // A bare Activity is enough here; loadCallLog runs on this thread and its entries are read
        // right after, with no looper run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyCleaner cleaner = new PrivacyCleaner(activity);
        cleaner.loadCallLog();

        Map<String, PrivacyGroup> groups = new HashMap<>();
        // Keyed by summary, so two groups sharing a summary would collapse and fail the size
        // check.
        for (ItemData item : cleaner.getCallEntries()) groups.put(item.getSummary(), (PrivacyGroup) item);
        assertEquals(3, groups.size());
        assertEquals(Arrays.asList("1"), groups.get("Ann").getItems());
        assertEquals(Arrays.asList("2"), groups.get("Annie").getItems());
        // The null and empty names share one group under the app's no-contact-name string.
        PrivacyGroup unnamed = groups.get(activity.getString(R.string.calllist_no_contactname));
        assertEquals(2, unnamed.getCount());
        assertEquals("555-9", unnamed.getNumber());
    }

    @Test
    public void callListSortsByNameNumberOrCount() {
        // Eve has two calls and the lowest number, Ann the middle number and Cid the highest.
        TableProvider.calls = rows(3, "1", "555-3", "Cid", "2", "555-1", "Eve", "3", "555-1", "Eve", "4", "555-2", "Ann");
        MainActivity activity = launch();
        click(list(openSummary(activity)), 1);
        CallListFragment page = (CallListFragment) page(activity, FragmentType.CALLLIST);
        ListView calls = list(page);
        await(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1 + 3);
        // The sort listener is called directly with spinner positions, and the list is re-sorted
        // with no looper run.
        page.sortListener.onItemSelected(null, null, 0, 0);
        assertEquals(Arrays.asList("Ann", "Cid", "Eve"), names(calls));
        page.sortListener.onItemSelected(null, null, 2, 0);
        // Position 2 gives the order of the numbers ascending.
        assertEquals(Arrays.asList("Eve", "Ann", "Cid"), names(calls));
        page.sortListener.onItemSelected(null, null, 5, 0);
        // Position 5 puts Eve, the only group with two calls, first.
        assertEquals("Eve", names(calls).get(0));
    }

    // Helpers

    static List<String[]> rows(int width, String... cells) {
        // Cuts the cells into rows of width cells, e.g. 9 cells at width 3 give 3 rows; a short
        // last row would be padded with nulls by copyOfRange.
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < cells.length; i += width) rows.add(Arrays.copyOfRange(cells, i, i + width));
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Starts at 1 because position 0 holds no item in these lists.
        for (int i = 1; i < list.getAdapter().getCount(); i++) names.add(((ItemData) list.getAdapter().getItem(i)).getSummary());
        return names;
    }

    static void installBrowser(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = pkg;
        browser.activityInfo.name = pkg + ".Main";
        browser.activityInfo.applicationInfo = info.applicationInfo;
        // Registering the package for a web view intent and a launcher intent makes lookups for
        // either resolve to it.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.de")), browser);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), browser);
    }

    /**
     * The device counts as online, and the app's connectivity probe gets its 204 here; any other
     * address fails, so nothing leaves the host.
     */
    static void onlineWithoutLeavingTheHost() {
        // The factory can be set only once per JVM, hence the catch; other protocols get null and
        // keep their default handler, and the http prefix also covers https.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        @Override public void connect() throws IOException {
                            if (!url.getHost().equals("clients3.google.com")) throw new IOException("offline: " + url);
                        }
                        // Goes through connect(), so asking any host but the probe host for a
                        // response code throws.
                        @Override public int getResponseCode() throws IOException { connect(); return 204; }
                        @Override public int getContentLength() { return 0; }
                        @Override public void disconnect() { }
                        @Override public boolean usingProxy() { return false; }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    /**
     * Set by launch() so a test can pause and resume the latest activity.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity launch() {
        controller = AppHost.launch(1000);
        MainActivity activity = controller.get();
        // This local hides the static field; it is the privacy tile's controller, read from a
        // private field by reflection.
        CleanerController controller = ReflectionHelpers.getField(activity, "privacyCleanerTile");
        // Tests start only after the tile's scan ends, so the page counts are final.
        await(controller::isAllScanned);
        return activity;
    }

    static Fragment openSummary(MainActivity activity) {
        activity.findViewById(R.id.tileView_privacycleaner).findViewById(R.id.relLayout_root).performClick();
        return page(activity, FragmentType.PRIVACYCLEANERLIST);
    }

    static Fragment page(Activity activity, FragmentType type) {
        // Runs the app long enough for the page's fragment transaction to commit; pages are found
        // by their type's name as tag.
        AppHost.run(1500);
        Fragment page = activity.getFragmentManager().findFragmentByTag(type.toString());
        assertNotNull(type.toString(), page);
        return page;
    }

    static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.listView_content);
    }

    static void click(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void footer(Fragment page) {
        page.getView().findViewById(R.id.buttonview_action_button).findViewById(R.id.relLayout_btn_root).performClick();
        // The app then runs half a second so the action starts before the caller polls.
        AppHost.run(500);
    }

    static String rowCount(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView_listitem_contentdescription2)).getText().toString();
    }

    static View shown(View view, int id) {
        // Depth-first; isShown needs the view and its ancestors visible and attached. The result
        // is null when no match is shown.
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean exifLatLong(float[] latLong) {
        try {
            // getLatLong fills the array and returns true only when the GPS tags parse; a read
            // error also gives false.
            return new ExifInterface(photo.getPath()).getLatLong(latLong);
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the app until the condition holds, for at most 40 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        // The condition is checked once more after the loop, so one met on the last pass still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
