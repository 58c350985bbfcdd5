/*
 * Collects privacy-related data from the device and deletes or scrubs the entries a caller picks:
 * call-log rows grouped by caller, per-browser history and search rows read from content
 * providers, and JPEG photos carrying GPS coordinates. The constructor finds the installed
 * browsers once and keys a BrowserCategory by package name. loadBrowsers probes each browser's
 * providers for history and search URIs, reads their rows through loadHistory and parseHistory,
 * and falls back to the system browser provider. loadCallLog fills callEntries with PrivacyGroup
 * objects and loadPhotos fills photos with LocationPhotoItem objects; deleteCallLogs,
 * deleteBrowserHistory and removeGpsFromPhoto act on items taken from those lists. One volatile
 * cancelled flag, checked inside the loops, lets another thread stop the work.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.galtalor.Tiles.MobileSync.NetworkChecker;
import com.google.android.gms.maps.model.LatLng;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.TileStateManager;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.LargeFileWalker;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.ImageUtils;
import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.ItemData;
import telrodor.com.app.StoragePaths;
import telrodor.com.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class PrivacyCleaner {
    /**
     * Providers of the system browser, used by loadDefaultBookmarks and loadDefaultSearches when a
     * browser exposes no readable history or searches of its own.
     */
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
    public static final Uri SEARCHES_URI = Uri.parse("content://browser/searches");

    private Activity activity = null;

    /**
     * Holds PrivacyGroup objects, one per number and contact-name pair, rebuilt by loadCallLog.
     */
    private ArrayList<ItemData> callEntries = null;

    /**
     * Keyed by browser package name and filled only in the constructor, so once cancelAndClear
     * empties it this instance has no browsers left to load.
     */
    private HashMap<String, BrowserCategory> browsers = new HashMap<>();

    /**
     * LocationPhotoItem objects for JPEGs whose coordinates are not both zero, rebuilt on each
     * loadPhotos.
     */
    private ArrayList<ItemData> photos = null;

    /**
     * Set from a network check at the start of each scanned root; while false, readPhoto skips
     * reverse geocoding and leaves the address empty.
     */
    private boolean geoEnabled = false;

    /**
     * Starts at NEW and is not reassigned in this class, so the NEW test in loadPhotos holds on
     * every call.
     */
    private ScanState scanState = ScanState.NEW;

    /**
     * Snapshot of photos, taken by refreshPhotoCache after each full scan.
     */
    private ArrayList<ItemData> photoCache = null;

    /**
     * Read by the loops below so they can stop early; volatile so a cancel from another thread is
     * seen. Only cancel sets it and nothing sets it back, so a cancelled instance stays cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Result of lookupContact; its fields start as empty strings, so a failed lookup yields
     * empties, while a found contact can leave a null photo URI taken from the cursor.
     */
    public class ContactInfo {

        public String number = "";

        public String name = "";

        public String photoUri = "";
    }

    /**
     * Only NEW is referenced in this class.
     */
    private enum ScanState {
        NONE,
        NEW,
        CURRENT
    }

    /**
     * Builds one BrowserCategory per package that can view an http link, using the app label as
     * name, the package name as description and the app icon. When the label lookup fails, the
     * category is still added, with an empty name and no icon. Several activities of one package
     * share a single key, and the last one processed wins.
     */
    public PrivacyCleaner(Activity activity) {
        this.activity = activity;
        this.callEntries = new ArrayList<>();
        this.photos = new ArrayList<>();
        List<ResolveInfo> queryBrowsers = queryBrowsers();
        for (ResolveInfo resolveInfo : queryBrowsers) {
            if (this.cancelled) {
                break;
            }
            String str = "";
            String str2 = resolveInfo.activityInfo.packageName;
            // Flavor check: the fsecure build leaves out its own browsers
            if ("nero".equals("fsecure") && str2 != null && !str2.isEmpty() && str2.contains("com.fsecure")) {
                continue;
            }
            Drawable drawable = null;
            if (str2 != null && !str2.isEmpty()) {
                PackageManager packageManager = this.activity.getPackageManager();
                if (packageManager != null) {
                    try {
                        // A NameNotFoundException or any other failure is swallowed, leaving the
                        // name empty and the icon null for this entry.
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str2, 0);
                        if (applicationInfo != null) {
                            str = (String) packageManager.getApplicationLabel(applicationInfo);
                            drawable = packageManager.getApplicationIcon(applicationInfo);
                        }
                    } catch (Exception unused) {
                    }
                }
            }
            BrowserCategory cleanerCategory = new BrowserCategory();
            cleanerCategory.setName(str);
            cleanerCategory.setDescription(str2);
            cleanerCategory.setIcon(drawable);
            this.browsers.put(str2, cleanerCategory);
        }
        queryBrowsers.clear();
    }

    /**
     * Sets the cancel flag before clearing, so running loops stop at their next check. It then
     * empties the results, the photo cache and the browser map itself.
     */
    public void cancelAndClear() {
        cancel();
        clearAllData();
        clearPhotoCache();
        HashMap<String, BrowserCategory> hashMap = this.browsers;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public void clearAllData() {
        clearCollections();
        clearCallEntries();
        releaseBrowsers();
        clearPhotos();
    }

    /**
     * Empties the call groups, each browser's items and the photos. The browser entries, their
     * provider URIs and photoCache are kept.
     */
    public void clearCollections() {
        clearCallEntries();
        releaseBrowsers();
        clearPhotos();
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Returns the live list, not a copy; loadCallLog clears and refills it in place.
     */
    public ArrayList<ItemData> getCallEntries() {
        return this.callEntries;
    }

    public ArrayList<ItemData> getPhotos() {
        return this.photos;
    }

    public HashMap<String, BrowserCategory> getBrowsers() {
        return this.browsers;
    }

    /**
     * Each item of the group is a call-log _id collected by loadCallLog, and each is deleted with
     * its own query. A SecurityException, as without call-log write permission, is swallowed and
     * those rows remain. Cancelling stops between rows, which can leave part of the group deleted.
     */
    public void deleteCallLogs(PrivacyGroup privacyGroup) {
        if (privacyGroup != null) {
            ContentResolver contentResolver = this.activity.getContentResolver();
            for (String str : privacyGroup.getItems()) {
                if (this.cancelled) {
                    return;
                }
                String[] strArr = {str};
                try {
                    contentResolver.delete(CallLog.Calls.CONTENT_URI, "_id=?", strArr);
                } catch (SecurityException unused) {
                }
            }
        }
    }

    /**
     * str is the browser package key. BOOKMARK items come from history rows: parseHistory stores
     * each row's id with addUrl and its URL with addPath at the same index, so this loop runs once
     * per row and deletes by URL from the history URI. A SEARCH item deletes every row with its
     * search term, taken from the title, from the searches URI. An unknown package does nothing.
     */
    public void deleteBrowserHistory(SearchHistoryItem searchHistoryItem, String str) {
        if (searchHistoryItem != null && this.browsers != null && this.browsers.containsKey(str)) {
            BrowserCategory cleanerCategory = this.browsers.get(str);
            ContentResolver contentResolver = this.activity.getContentResolver();
            if (searchHistoryItem.getType() == SearchHistoryItem.HistoryType.BOOKMARK) {
                Uri previewUri = cleanerCategory.getPreviewUri();
                for (int i = 0; i < searchHistoryItem.getUrls().size() && !this.cancelled; i++) {
                    String[] strArr = {searchHistoryItem.getPaths().get(i)};
                    try {
                        // Failures are swallowed per row, so one row that can't be deleted doesn't
                        // stop the rest.
                        contentResolver.delete(previewUri, "url=?", strArr);
                    } catch (Exception unused) {
                    }
                }
            } else if (searchHistoryItem.getType() == SearchHistoryItem.HistoryType.SEARCH) {
                Uri actionUri = cleanerCategory.getActionUri();
                String[] strArr2 = {searchHistoryItem.getTitle()};
                try {
                    contentResolver.delete(actionUri, "search=?", strArr2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites only the GPS latitude and longitude EXIF tags with a fixed value, leaving the
     * other GPS tags as they are. z records whether the document route below handled the photo;
     * only when it is false is the file edited in place through its path.
     */
    public void removeGpsFromPhoto(LocationPhotoItem locationPhotoItem) {
        boolean z;
        if (locationPhotoItem != null) {
            String path = locationPhotoItem.getPath();
            if (path != null && !path.isEmpty()) {
                // The document route needs API 21 and known storage volumes. StorageVolume
                // resolves the path to a document URI with help from the URI stored in the
                // settings. Without such a URI, z is false and the direct route runs.
                if (this.activity != null && Build.VERSION.SDK_INT >= 21 && StoragePaths.getInstance().hasVolumes()) {
                    CleanStats settings = AppSettings.getInstance().getSettings();
                    Uri resultUri = settings != null ? settings.getResultUri() : null;
                    StorageVolume storageVolume = new StorageVolume();
                    storageVolume.setPath(path);
                    storageVolume.loadDocument(this.activity, resultUri);
                    Uri uri = storageVolume.getUri();
                    if (uri != null) {
                        // Edit a local copy of the document, then write it back
                        String str = "." + StoragePaths.getInstance().getFileType(path);
                        // The temp name keeps the photo's extension, so a.jpg becomes temp.jpg in
                        // the external cache directory. An older temp file is deleted first so the
                        // copy starts fresh.
                        String str2 = this.activity.getExternalCacheDir().toString() + "/temp" + str;
                        if (str2 != null && !str2.isEmpty()) {
                            File file = new File(str2);
                            if (file != null) {
                                if (file.exists()) {
                                    file.delete();
                                }
                                try {
                                    // ExifInterface works on a file path, so the document is
                                    // copied in, edited locally and then written back to the same
                                    // URI.
                                    StoragePaths.getInstance().copyData(this.activity, null, str2, uri, null);
                                    ExifInterface exifInterface = new ExifInterface(str2);
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "0/0,0/0000,00000000/00000");
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/0,0/0000,00000000/00000");
                                    exifInterface.saveAttributes();
                                    StoragePaths.getInstance().copyData(this.activity, str2, null, null, uri);
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                    z = true;
                                } catch (IOException e) {
                                    // An IOException still sets z to true, so the in-place route
                                    // is not tried after the document route fails; only the temp
                                    // file is removed.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    e.printStackTrace();
                                    z = true;
                                }
                            } else {
                                z = true;
                            }
                        } else {
                            z = true;
                        }
                    } else {
                        z = false;
                    }
                } else {
                    z = false;
                }
                // Direct route, taken when the document route was not available.
                if (!z) {
                    try {
                        ExifInterface exifInterface2 = new ExifInterface(path);
                        exifInterface2.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "0/0,0/0000,00000000/00000");
                        exifInterface2.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/0,0/0000,00000000/00000");
                        exifInterface2.saveAttributes();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Public entry to loadBitmap; returns null when the path is empty or decoding fails.
     */
    public static Drawable loadThumbnail(Context context, String str) {
        return loadBitmap(context, str);
    }

    /**
     * Looks among launcher activities for the single browser package tested in the loop and, if it
     * is found, starts its history page with a view intent aimed at that activity. The loop stops
     * at the first match whether or not anything was launched. A missing activity is only logged.
     */
    public static void openChromeHistory(Activity activity, TileStateManager tileStateManager) {
        if (activity != null) {
            try {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.addFlags(65536);
                List<ResolveInfo> list = activity.getBaseContext().getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo next : list) {
                    if (!next.activityInfo.packageName.equals("com.android.chrome")) {
                        continue;
                    }
                    // Nothing is launched once the activity is finishing or the tiles are paused.
                    if (!activity.isFinishing() && tileStateManager != null && !tileStateManager.isSelected()) {
                        Intent intent2 = new Intent("android.intent.action.VIEW");
                        intent2.addCategory("android.intent.category.LAUNCHER");
                        intent2.setComponent(new ComponentName(next.activityInfo.packageName, next.activityInfo.name));
                        intent2.setData(Uri.parse("chrome://history"));
                        intent2.setFlags(268435456);
                        activity.startActivity(intent2);
                    }
                    break;
                }
                list.clear();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isGeoEnabled() {
        return this.geoEnabled;
    }

    private void clearCallEntries() {
        if (this.callEntries != null) {
            this.callEntries.clear();
        }
    }

    /**
     * Clears each category's items but keeps the categories and their provider URIs, so
     * loadBrowsers can refill them.
     */
    private void releaseBrowsers() {
        if (this.browsers != null) {
            for (BrowserCategory cleanerCategory : this.browsers.values()) {
                cleanerCategory.clearItems();
            }
        }
    }

    private void clearPhotos() {
        if (this.photos != null) {
            this.photos.clear();
        }
    }

    /**
     * Reads every call-log row and groups the calls by number plus contact name, so each group's
     * items are the _id values that deleteCallLogs later removes. Example: three rows from one
     * number with no name give one group keyed by the number, an underscore and the no-name
     * string, with count 3 and three ids. The group name is the first row's id. The contact lookup
     * for the photo URI runs once per new group.
     */
    public void loadCallLog() {
        ContentResolver contentResolver = this.activity.getContentResolver();
        if (contentResolver != null) {
            HashMap hashMap = new HashMap();
            String[] strArr = {"_id", "number", "name"};
            Cursor query = null;
            try {
                query = contentResolver.query(CallLog.Calls.CONTENT_URI, strArr, null, null, null);
                // Returning here still closes the cursor in finally but skips the rebuild below,
                // so callEntries keeps what it held before.
                if (query == null) {
                    return;
                }
                if (query.getCount() <= 0) {
                    return;
                }
                while (query.moveToNext() && !this.cancelled) {
                    String string = query.getString(query.getColumnIndex("_id"));
                    String string2 = query.getString(query.getColumnIndex("number"));
                    String string3 = query.getString(query.getColumnIndex("name"));
                    // A missing or empty name becomes the localized no-name string, so unnamed
                    // calls from one number share a group.
                    if (string3 == null || (string3 != null && string3.isEmpty())) {
                        string3 = this.activity.getResources().getString(R.string.calllist_no_contactname);
                    }
                    // Calls are grouped by number and contact name
                    PrivacyGroup privacyGroup;
                    if (hashMap.containsKey(string2 + "_" + string3)) {
                        privacyGroup = (PrivacyGroup) hashMap.get(string2 + "_" + string3);
                    } else {
                        privacyGroup = new PrivacyGroup("", "", false);
                        privacyGroup.setName(string);
                        privacyGroup.setContactName(string3);
                        privacyGroup.setNumber(string2);
                        privacyGroup.setFooter(lookupContact(contentResolver, string2).photoUri);
                        hashMap.put(string2 + "_" + string3, privacyGroup);
                    }
                    if (privacyGroup != null) {
                        privacyGroup.incrementCount();
                        privacyGroup.addItem(string);
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SecurityException e2) {
                e2.printStackTrace();
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            // The list is rebuilt even after a caught exception, so it then holds the groups read
            // up to that point. Order follows HashMap iteration, not call order.
            this.callEntries.clear();
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                if (this.cancelled) {
                    break;
                }
                ((ArrayList) this.callEntries).add(entry.getValue());
            }
            hashMap.clear();
        }
    }

    /**
     * Looks up a number through the phone-lookup filter URI and takes the first matching contact.
     * An empty name becomes the no-name string, and with no match photoUri is empty. Any
     * exception, a null cursor included, is printed, and the object is returned with whatever
     * fields were already set.
     */
    private ContactInfo lookupContact(ContentResolver contentResolver, String str) {
        ContactInfo contactInfo = new ContactInfo();
        String[] strArr = {"display_name", "photo_uri"};
        Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str));
        try {
            Cursor query = contentResolver.query(withAppendedPath, strArr, null, null, null);
            String displayName;
            String photoUri;
            if (query.getCount() > 0) {
                query.moveToNext();
                displayName = query.getString(query.getColumnIndex("display_name"));
                photoUri = query.getString(query.getColumnIndex("photo_uri"));
            } else {
                photoUri = "";
                displayName = "";
            }
            contactInfo.name = displayName == null || (displayName != null && displayName.isEmpty())
                    ? this.activity.getResources().getString(R.string.calllist_no_contactname) : displayName;
            contactInfo.number = str;
            contactInfo.photoUri = photoUri;
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactInfo;
    }

    /**
     * A URI counts as readable when a full query on it returns a cursor without throwing; that
     * cursor is closed at once. A null resolver, or a URI containing the excluded substring, gives
     * false.
     */
    private boolean isUriReadable(ContentResolver contentResolver, Uri uri) {
        if (contentResolver != null && !uri.toString().contains("boatbrowser")) {
            try {
                Cursor query = contentResolver.query(uri, null, null, null, null);
                if (query != null) {
                    query.close();
                    return true;
                }
                return false;
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    /**
     * z selects the kind. True reads history into the category's items and clears previewUri when
     * parsing fails; false reads searches and clears actionUri when parsing fails. The history
     * pass clears the items first and the search pass appends to them, so history must load before
     * searches. Clearing the URI after a failed parse is what lets the loadDefault methods swap in
     * the system provider. level is set to the number of search groups.
     */
    private void loadHistory(BrowserCategory cleanerCategory, Uri uri, String[] strArr, String str, boolean z) {
        if (uri != null) {
            ContentResolver contentResolver = this.activity.getContentResolver();
            if (contentResolver != null) {
                HashMap<String, SearchHistoryItem> hashMap = new HashMap<>();
                try {
                    Cursor query = contentResolver.query(uri, strArr, str, null, null);
                    if (query != null) {
                        boolean parsed = parseHistory(query, hashMap, z);
                        if (z) {
                            cleanerCategory.clearItems();
                            if (!parsed) {
                                cleanerCategory.setPreviewUri((Uri) null);
                            }
                        } else if (!parsed) {
                            cleanerCategory.setActionUri((Uri) null);
                        }
                        for (SearchHistoryItem searchHistoryItem : hashMap.values()) {
                            if (this.cancelled) {
                                break;
                            }
                            cleanerCategory.addItem(searchHistoryItem);
                        }
                        // Once the query returns a cursor, the category is marked checked,
                        // required and visible, even when no rows were read.
                        cleanerCategory.setChecked(true);
                        cleanerCategory.setRequired(true);
                        cleanerCategory.setHidden(false);
                        if (!z) {
                            cleanerCategory.setLevel(hashMap.size());
                        }
                        query.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hashMap.clear();
            }
        } else if (cleanerCategory.getDescription().equals("com.android.chrome")) {
            cleanerCategory.setChecked(true);
        }
    }

    /**
     * Works in passes: reset each browser's URIs, collect the provider authorities of browser
     * packages, and probe them for readable bookmarks, history and searches tables. Then load
     * history, the system-provider history fallback, searches and the search fallback, in that
     * order. synchronized keeps two calls on one instance from interleaving these passes.
     */
    public synchronized void loadBrowsers() {
        PackageManager packageManager = this.activity.getPackageManager();
        try {
            for (BrowserCategory cleanerCategory : this.browsers.values()) {
                if (this.cancelled) {
                    break;
                }
                cleanerCategory.setIconUri((Uri) null);
                cleanerCategory.setPreviewUri((Uri) null);
                cleanerCategory.setActionUri((Uri) null);
            }
            // Lists every content provider on the device and keeps only those whose package is a
            // known browser. An authority string may hold several authorities separated by ';',
            // and each one is added as a path.
            List<ProviderInfo> queryContentProviders = packageManager.queryContentProviders(null, 0, 0);
            for (ProviderInfo providerInfo : queryContentProviders) {
                if (this.cancelled) {
                    break;
                }
                String str = providerInfo.authority;
                String str2 = providerInfo.processName;
                String str3 = providerInfo.packageName;
                String str4 = providerInfo.name;
                if (this.browsers.containsKey(str3)) {
                    BrowserCategory cleanerCategory2 = this.browsers.get(str3);
                    Scanner scannerWithDelimiter = DeviceUtils.scannerWithDelimiter(str, ";");
                    while (scannerWithDelimiter.hasNext() && !this.cancelled) {
                        cleanerCategory2.addPath(scannerWithDelimiter.next());
                    }
                }
            }
            queryContentProviders.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (BrowserCategory cleanerCategory3 : this.browsers.values()) {
            if (this.cancelled) {
                break;
            }
            ArrayList<String> paths = cleanerCategory3.getPaths();
            for (String next : paths) {
                if (this.cancelled) {
                    break;
                }
                ContentResolver contentResolver = this.activity.getContentResolver();
                // History and searches are probed only when the bookmarks table is readable. A
                // later authority that passes overwrites the URIs set by an earlier one.
                Uri parse = Uri.parse("content://" + next + "/bookmarks");
                if (isUriReadable(contentResolver, parse)) {
                    cleanerCategory3.setIconUri(parse);
                    Uri parse2 = Uri.parse("content://" + next + "/history");
                    if (isUriReadable(contentResolver, parse2)) {
                        cleanerCategory3.setPreviewUri(parse2);
                    }
                    Uri parse3 = Uri.parse("content://" + next + "/searches");
                    if (isUriReadable(contentResolver, parse3)) {
                        cleanerCategory3.setActionUri(parse3);
                    }
                }
            }
            paths.clear();
        }
        ContentResolver contentResolver2 = this.activity.getContentResolver();
        if (contentResolver2 != null) {
            for (BrowserCategory cleanerCategory4 : this.browsers.values()) {
                if (this.cancelled) {
                    break;
                }
                loadHistory(cleanerCategory4, cleanerCategory4.getPreviewUri(), null, null, true);
            }
            // Only the first package in this fixed list that is installed gets the system-provider
            // fallback. When none is installed, the default browser gets it, if it is among the
            // keys.
            if (this.browsers.containsKey("com.android.browser")) {
                loadDefaultBookmarks("com.android.browser");
            } else if (this.browsers.containsKey("com.google.android.browser")) {
                loadDefaultBookmarks("com.google.android.browser");
            } else if (this.browsers.containsKey("com.amazon.cloud9")) {
                loadDefaultBookmarks("com.amazon.cloud9");
            } else if (this.browsers.containsKey("com.sec.android.app.sbrowser")) {
                loadDefaultBookmarks("com.sec.android.app.sbrowser");
            } else {
                loadDefaultBookmarks((String) null);
            }
            for (BrowserCategory cleanerCategory5 : this.browsers.values()) {
                if (this.cancelled) {
                    break;
                }
                loadHistory(cleanerCategory5, cleanerCategory5.getActionUri(), null, null, false);
            }
            if (this.browsers.containsKey("com.android.browser")) {
                loadDefaultSearches("com.android.browser");
            } else if (this.browsers.containsKey("com.google.android.browser")) {
                loadDefaultSearches("com.google.android.browser");
            } else if (this.browsers.containsKey("com.amazon.cloud9")) {
                loadDefaultSearches("com.amazon.cloud9");
            } else if (this.browsers.containsKey("com.sec.android.app.sbrowser")) {
                loadDefaultSearches("com.sec.android.app.sbrowser");
            } else {
                loadDefaultSearches((String) null);
            }
            for (BrowserCategory cleanerCategory6 : this.browsers.values()) {
                if (this.cancelled) {
                    break;
                }
                cleanerCategory6.setRequired(true);
                cleanerCategory6.setHidden(false);
            }
        }
    }

    // Falls back to the system browser provider when the browser has no own history
    private void loadDefaultBookmarks(String str) {
        BrowserCategory cleanerCategory;
        if (str != null) {
            cleanerCategory = this.browsers.get(str);
        } else {
            cleanerCategory = getDefaultBrowser();
        }
        // Runs only when no history URI of the browser's own survived. The URI is set to the
        // system provider even when parsing fails, so later deletions target that provider. The
        // selection bookmark = 0 keeps only rows that are not bookmarks.
        if (cleanerCategory != null && cleanerCategory.getPreviewUri() == null) {
            loadHistory(cleanerCategory, BOOKMARKS_URI, new String[]{"_id", "url", "visits", "date", "bookmark", "title", "favicon"}, "bookmark = 0", true);
            cleanerCategory.setPreviewUri(BOOKMARKS_URI);
        }
    }

    private void loadDefaultSearches(String str) {
        BrowserCategory cleanerCategory;
        if (str != null) {
            cleanerCategory = this.browsers.get(str);
        } else {
            cleanerCategory = getDefaultBrowser();
        }
        // Skipped when the browser kept a searches URI of its own. Otherwise searches from the
        // system provider are appended to the category's items, and actionUri points there.
        if (cleanerCategory != null && cleanerCategory.getActionUri() == null) {
            loadHistory(cleanerCategory, SEARCHES_URI, null, null, false);
            cleanerCategory.setActionUri(SEARCHES_URI);
        }
    }

    /**
     * Returns the first scanner token for the first separator in this list that the title
     * contains, so priority follows the list, not the position in the title. For "Weather | Local
     * - City" the " - " entry is tested first and yields "Weather | Local". A title with none of
     * the separators, or a cancelled run, is returned whole.
     */
    private String shortenTitle(String str) {
        String[] strArr = {" - ", " | ", " — ", "-", "|", "—", ":", ",", "/"};
        for (int i = 0; i < strArr.length && !this.cancelled; i++) {
            Scanner scannerWithEscapedDelimiter = DeviceUtils.scannerWithEscapedDelimiter(str, strArr[i]);
            if (str.contains(strArr[i]) && scannerWithEscapedDelimiter.hasNext()) {
                str = scannerWithEscapedDelimiter.next();
                return str;
            }
        }
        return str;
    }

    /**
     * Picks the host, then the encoded authority, then the decoded authority, and falls back to
     * the localized placeholder, so all history rows of one site share a key in parseHistory.
     */
    private String getHostName(String str) {
        String str2;
        Uri parse = Uri.parse(str);
        if (parse != null) {
            String host = parse.getHost();
            str2 = (host == null || host.isEmpty()) ? parse.getEncodedAuthority() : host;
            if ((str2 == null || str2.isEmpty()) && (str2 = parse.getAuthority()) == null) {
                str2 = "";
            }
            if (str2 == null || str2.isEmpty()) {
                str2 = this.activity.getResources().getString(R.string.messagelist_no_contactname);
            }
        } else {
            str2 = this.activity.getResources().getString(R.string.messagelist_no_contactname);
        }
        return str2;
    }

    /**
     * Decodes the image at the URI string through ImageUtils, scaled for 96 by 96, and wraps it.
     * An empty string, a null decode or a recycled bitmap gives null.
     */
    private static Drawable loadBitmap(Context context, String str) {
        BitmapDrawable drawable = null;
        if (str != null && !str.isEmpty()) {
            Bitmap decodeScaledBitmap = ImageUtils.decodeScaledBitmap(null, null, null, null, Uri.parse(str), 96, 96, true);
            if (decodeScaledBitmap != null && !decodeScaledBitmap.isRecycled()) {
                drawable = new BitmapDrawable(context.getResources(), decodeScaledBitmap);
            }
        }
        return drawable;
    }

    // Groups history rows by host or title, search rows by search term
    private boolean parseHistory(Cursor cursor, HashMap<String, SearchHistoryItem> hashMap, boolean z) {
        // Returns true once all required columns are found, even if later rows fail, and the
        // caller then keeps its URI. A non-null cursor is closed here whether or not parsing
        // succeeded.
        boolean z2 = false;
        if (cursor != null) {
            try {
                if (z) {
                    int idIndex = -1;
                    int titleIndex = -1;
                    int urlIndex = -1;
                    int visitsIndex = -1;
                    int dateIndex = -1;
                    String[] columnNames = cursor.getColumnNames();
                    for (int i = 0; i < columnNames.length && !this.cancelled; i++) {
                        // Columns are matched by substring in this else-if order, so each column
                        // goes to the first test it passes. An id column needs a name of at most
                        // three characters, such as _id, so longer names containing id fall
                        // through to the other tests. Columns containing date or modify both set
                        // dateIndex, and the later column wins.
                        if (columnNames[i].length() <= 3 && columnNames[i].contains("id")) {
                            idIndex = i;
                        } else if (columnNames[i].contains("title")) {
                            titleIndex = i;
                        } else if (columnNames[i].contains("url")) {
                            urlIndex = i;
                        } else if (columnNames[i].contains("visits")) {
                            visitsIndex = i;
                        } else if (columnNames[i].contains("date")) {
                            dateIndex = i;
                        } else if (columnNames[i].contains("modify")) {
                            dateIndex = i;
                        }
                    }
                    // History rows need all five columns; otherwise nothing is read and false is
                    // returned.
                    if (idIndex != -1 && titleIndex != -1 && urlIndex != -1 && visitsIndex != -1 && dateIndex != -1) {
                        z2 = true;
                        while (cursor.moveToNext() && !this.cancelled) {
                            String id = cursor.getString(idIndex);
                            String title = cursor.getString(titleIndex);
                            String url = cursor.getString(urlIndex);
                            String visits = cursor.getString(visitsIndex);
                            String date = cursor.getString(dateIndex);
                            String key;
                            // Rows are grouped under the URL's host, else a shortened title, else
                            // the no-name string.
                            if (url != null && !url.isEmpty()) {
                                key = getHostName(url);
                            } else if (title != null && !title.isEmpty()) {
                                key = shortenTitle(title);
                            } else {
                                key = this.activity.getResources().getString(R.string.calllist_no_contactname);
                            }
                            if (hashMap.containsKey(key)) {
                                SearchHistoryItem searchHistoryItem = hashMap.get(key);
                                // Ids and URLs are appended in step, so index i of both lists
                                // describes the same row; deleteBrowserHistory depends on this.
                                searchHistoryItem.addUrl(id);
                                searchHistoryItem.addPath(url);
                                // A null or non-numeric visits or date value throws here. The
                                // outer catch then ends the loop, and the groups already read are
                                // kept.
                                searchHistoryItem.addCount(Integer.parseInt(visits));
                                searchHistoryItem.setTimestamp(Long.parseLong(date));
                                continue;
                            }
                            SearchHistoryItem searchHistoryItem2 = new SearchHistoryItem(id, false);
                            searchHistoryItem2.setType(SearchHistoryItem.HistoryType.BOOKMARK);
                            searchHistoryItem2.addUrl(id);
                            searchHistoryItem2.setTitle(key);
                            searchHistoryItem2.addPath(url);
                            searchHistoryItem2.addCount(Integer.parseInt(visits));
                            searchHistoryItem2.setTimestamp(Long.parseLong(date));
                            hashMap.put(searchHistoryItem2.getTitle(), searchHistoryItem2);
                        }
                    }
                } else {
                    int idIndex = -1;
                    int searchIndex = -1;
                    int dateIndex = -1;
                    String[] columnNames = cursor.getColumnNames();
                    for (int i = 0; i < columnNames.length && !this.cancelled; i++) {
                        // Search rows need id, search and date columns and are grouped by the
                        // exact search text.
                        if (columnNames[i].length() <= 3 && columnNames[i].contains("id")) {
                            idIndex = i;
                        } else if (columnNames[i].contains("search")) {
                            searchIndex = i;
                        } else if (columnNames[i].contains("date")) {
                            dateIndex = i;
                        }
                    }
                    if (idIndex != -1 && searchIndex != -1 && dateIndex != -1) {
                        z2 = true;
                        while (cursor.moveToNext() && !this.cancelled) {
                            String id = cursor.getString(idIndex);
                            String search = cursor.getString(searchIndex);
                            String date = cursor.getString(dateIndex);
                            if (hashMap.containsKey(search)) {
                                SearchHistoryItem searchHistoryItem3 = hashMap.get(search);
                                searchHistoryItem3.addUrl(id);
                                searchHistoryItem3.setTimestamp(Long.parseLong(date));
                                continue;
                            }
                            SearchHistoryItem searchHistoryItem4 = new SearchHistoryItem(id, false);
                            searchHistoryItem4.setType(SearchHistoryItem.HistoryType.SEARCH);
                            searchHistoryItem4.addUrl(id);
                            searchHistoryItem4.setTitle(search);
                            searchHistoryItem4.setTimestamp(Long.parseLong(date));
                            hashMap.put(searchHistoryItem4.getTitle(), searchHistoryItem4);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                cursor.close();
            } catch (Exception unused) {
            }
        }
        return z2;
    }

    private List<ResolveInfo> queryBrowsers() {
        PackageManager packageManager = this.activity.getPackageManager();
        // Every activity that resolves a view intent for an http link counts as a browser.
        return packageManager.queryIntentActivities(new Intent("android.intent.action.VIEW", Uri.parse("http://google.de")), 131072);
    }

    /**
     * Returns null when the resolved default package is not a key of browsers. That includes the
     * case where resolution finds nothing and the package is empty.
     */
    private BrowserCategory getDefaultBrowser() {
        if (this.browsers != null) {
            String defaultBrowserPackage = getDefaultBrowserPackage();
            if (this.browsers.containsKey(defaultBrowserPackage)) {
                return this.browsers.get(defaultBrowserPackage);
            }
            return null;
        }
        return null;
    }

    private String getDefaultBrowserPackage() {
        PackageManager packageManager = this.activity.getPackageManager();
        ResolveInfo resolveActivity = packageManager.resolveActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://google.de")), 65536);
        return resolveActivity != null ? resolveActivity.activityInfo.packageName : "";
    }

    public void loadPhotos() {
        // Rescans when the cache is empty or the state is NEW; because scanState stays NEW, each
        // call rescans. photos is cleared first, filled root by root, then copied into photoCache.
        if (this.photoCache == null || this.photoCache.size() == 0 || this.scanState == ScanState.NEW) {
            List arrayList = new ArrayList();
            arrayList.addAll(StoragePaths.getInstance().listScanPaths(StoragePaths.ScanScope.ALL));
            this.photos.clear();
            for (String path : (List<String>) arrayList) {
                if (this.cancelled) {
                    break;
                }
                scanPhotos(new File(path));
            }
            refreshPhotoCache();
            arrayList.clear();
        }
    }

    /**
     * Collects the files under the root, keeps those whose type is jpg or jpeg, and labels each
     * photo readPhoto accepts with its type. Matches go into a local list and are added to photos
     * after the walk. The internet check runs once per root, before any of its photos is read.
     */
    private void scanPhotos(File file) {
        if (file.exists()) {
            this.geoEnabled = new NetworkChecker().hasInternetAccess();
            ArrayList arrayList = new ArrayList();
            LargeFileWalker largeFileWalker = new LargeFileWalker(file, null, -1);
            List<File> collectFiles = largeFileWalker.collectFiles();
            for (File file2 : collectFiles) {
                if (this.cancelled) {
                    break;
                }
                String fileType = StoragePaths.getInstance().getFileType(file2.getPath());
                if (!fileType.equals("jpg") && !fileType.equals("jpeg")) {
                    continue;
                }
                LocationPhotoItem readPhoto = readPhoto(file2);
                if (readPhoto != null) {
                    readPhoto.setLabel(fileType);
                    arrayList.add(readPhoto);
                }
            }
            largeFileWalker.reset();
            for (LocationPhotoItem locationPhotoItem : (ArrayList<LocationPhotoItem>) arrayList) {
                if (this.cancelled) {
                    break;
                }
                this.photos.add(locationPhotoItem);
            }
            arrayList.clear();
            collectFiles.clear();
        }
    }

    // Returns null for photos without GPS coordinates
    private LocationPhotoItem readPhoto(File file) {
        Metadata metadata;
        double latitude;
        double longitude;
        String name;
        LocationPhotoItem locationPhotoItem;
        try {
            metadata = ImageMetadataReader.readMetadata(file);
            GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            GeoLocation location;
            if (gpsDirectory != null && (location = gpsDirectory.getGeoLocation()) != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                longitude = 0.0d;
                latitude = 0.0d;
            }
            // The photo is rejected when both coordinates are exactly zero, which is the default
            // when GPS data is missing; a photo located exactly at 0,0 is dropped too. Example:
            // latitude 0.0 with longitude 12.5 passes, because longitude > 0.
            if (!(latitude > 0.0d) && !(longitude > 0.0d) && !(latitude < 0.0d) && !(longitude < 0.0d)) {
                return null;
            }
            name = file.getName();
            locationPhotoItem = new LocationPhotoItem(name, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoClassDefFoundError e2) {
            e2.printStackTrace();
            return null;
        }
        // From here on the item exists, so any failure still returns it with the fields set so
        // far.
        try {
            locationPhotoItem.setName(name);
            locationPhotoItem.setPath(file.getAbsolutePath());
            ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (directory != null) {
                // 274 and 36867 are the EXIF Orientation and DateTimeOriginal tag numbers. The
                // orientation sits in IFD0, the date in the SubIFD. Orientation defaults to "0"
                // when absent.
                ExifIFD0Directory ifd0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                String orientation = ifd0Directory != null ? ifd0Directory.getString(274) : null;
                locationPhotoItem.setExtra(orientation == null ? "0" : orientation);
                String dateTaken = directory.getString(36867);
                // An unparsable date string throws a ParseException, caught below, which also
                // skips setting the location and address. A missing date falls back to the file's
                // last-modified time.
                if (dateTaken != null && !dateTaken.isEmpty()) {
                    Date parse = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTaken);
                    if (parse != null) {
                        locationPhotoItem.setDateTime(parse.getTime());
                    }
                } else {
                    locationPhotoItem.setDate(file.lastModified());
                }
            }
            locationPhotoItem.setLocation(new LatLng(latitude, longitude));
            // Reverse geocoding runs only with internet access. On success, the street, locality
            // and country fill title, subtitle and address, and the item is made visible.
            if (this.geoEnabled) {
                Address reverseGeocode = DeviceUtils.reverseGeocode(this.activity, latitude, longitude);
                if (reverseGeocode != null) {
                    locationPhotoItem.setVisible(true);
                    locationPhotoItem.setTitle(reverseGeocode.getThoroughfare());
                    locationPhotoItem.setSubtitle(reverseGeocode.getLocality());
                    locationPhotoItem.setAddress(reverseGeocode.getCountryName());
                } else {
                    locationPhotoItem.setAddress("");
                }
                return locationPhotoItem;
            }
            locationPhotoItem.setAddress("");
            return locationPhotoItem;
        } catch (Exception e3) {
            e3.printStackTrace();
            return locationPhotoItem;
        } catch (NoClassDefFoundError e4) {
            e4.printStackTrace();
            return locationPhotoItem;
        }
    }

    /**
     * Makes photoCache hold the same items as photos, reusing the list when it exists; a cancel
     * can leave it partly filled.
     */
    private void refreshPhotoCache() {
        if (this.photoCache == null) {
            this.photoCache = new ArrayList<>();
        } else {
            clearPhotoCache();
        }
        for (ItemData itemData : this.photos) {
            if (this.cancelled) {
                break;
            }
            this.photoCache.add(itemData);
        }
    }

    private void clearPhotoCache() {
        if (this.photoCache != null) {
            this.photoCache.clear();
        }
    }
}
