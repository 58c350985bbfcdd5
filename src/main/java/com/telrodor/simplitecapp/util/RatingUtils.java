/*
 * Groups three static helpers around the rating prompt and app texts. shouldShowRating decides
 * from the stored CleanStats and the install time whether a rating prompt is due, and posts that
 * decision on a dispatcher. setupPlayStoreButton wires the store button inside a popup and then
 * shows the popup. resolveAppString fills name placeholders in a string resource. Only
 * shouldShowRating touches shared state, the AppSettings singleton.
 */
package com.telrodor.simplitecapp.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.FileTypes;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.AppUninstallManager;
import telrodor.com.app.CleanStats;
import telrodor.com.dispatch.EventDispatcher;

public class RatingUtils {

    /**
     * The prompt is wanted only when rating is not yet finished, no crash count is stored, the
     * first install is over two days old and this event brings the category count to at least 5.
     * For example, a stored count of 4 gives events 5, which passes, while 3 gives 4, which does
     * not. With null stats nothing is posted.
     */
    public static void shouldShowRating(EventDispatcher dispatcher, Application app, CleanStats.StatCategory category) {
        boolean shouldShow = false;

        CleanStats stats = AppSettings.getInstance().getSettings();
        if (stats != null) {
            int events = stats.getCountFor(category) + 1;
            boolean showRating = !stats.getFinished();

            long crashes = stats.getEventCount();

            boolean moreInsights = false;
            PackageManager pm = app.getPackageManager();
            if (pm != null) {
                PackageInfo info;
                try {
                    info = pm.getPackageInfo(app.getPackageName(), 0);
                    if (info != null) {
                        // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, well within int range, and is
                        // compared against the milliseconds since firstInstallTime.
                        long timeInstalled = info.firstInstallTime;
                        // installed for more than two days
                        moreInsights = (System.currentTimeMillis() - timeInstalled) > (2 * 24 * 60 * 60 * 1000);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup, like a null PackageManager, leaves moreInsights false,
                    // which suppresses the prompt.
                    e.printStackTrace();
                }
            }

            if (showRating) {
                if ((crashes > 0) || (moreInsights == false) || (events < 5)) {
                    showRating = false;
                }
            }

            // setHidden(true) runs only when the prompt is shown; otherwise setListener receives
            // the category and false is posted as ShouldShow.
            if (showRating) {
                AppSettings.getInstance().setHidden(true);
                shouldShow = true;
            } else {
                AppSettings.getInstance().setListener(category);
                shouldShow = showRating;
            }

            dispatcher.postWithPayload("ShouldShow", shouldShow);
        }
    }

    /**
     * Does nothing when the popup or its view is null. If the button is missing, the popup is
     * still shown, just without the click handler.
     */
    public static void setupPlayStoreButton(final Application app, final Activity activity, final PopupManager popup) {
        if (popup != null) {
            View popupView = popup.getView();

            if (popupView != null) {
                ButtonView buttonview_second_btn = (ButtonView) popupView.findViewById(R.id.buttonview_playstore_btn);
                if(buttonview_second_btn != null) {
                    buttonview_second_btn.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, "SystemTracking", "Open_PlayStore", "RatingPopUp_PopUpButton");

                            // The popup is hidden before the store is opened, so it closes even
                            // when no URL is found or no app handles the link.
                            popup.setShown(false);

                            String url;
                            // When com.android.vending is absent, this app's installer package is
                            // looked up in FileTypes.storePackages and the template at the same
                            // index in storeUrlTemplates is used, so the two arrays must stay
                            // parallel. An unknown or null installer leaves the URL empty, and
                            // nothing opens.
                            if (!AppUninstallManager.isPackageInstalled("com.android.vending")) {
                                // pick the store url matching the installer of the app
                                String packagename = AppUninstallManager.getInstallerPackage(app.getPackageName());
                                url = "";
                                for (int index = 0; index < FileTypes.storePackages.length; ++index) {
                                    if (FileTypes.storePackages[index].equals(packagename)) {
                                        url = FileTypes.storeUrlTemplates[index];
                                        break;
                                    }
                                }
                            } else {
                                url = app.getResources().getString(R.string.market_url);
                            }

                            if (url != null && !url.isEmpty()) {
                                // String.format puts the fixed package name into the template's
                                // format specifier; a template without one is used unchanged.
                                String storeUrl = String.format(url, "com.nero.tuneitup");
                                try {
                                    // A finishing activity opens nothing. When no app can handle
                                    // the URL, ActivityNotFoundException is only printed.
                                    if (activity.isFinishing() == false) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(storeUrl));
                                        activity.startActivity(intent);
                                    }
                                } catch (ActivityNotFoundException exc) {
                                    exc.printStackTrace();
                                }
                            }
                        }
                    });
                }

                popup.setShown(true);
            }
        }
    }

    /**
     * Each placeholder is replaced everywhere it occurs, in the order shown. A replacement that
     * itself contains a later placeholder, such as [PRODUCER] inside the app name, gets expanded
     * too, while an earlier placeholder would not be. [DESKTOP_PRODUCTNAME] never matches inside
     * [DESKTOP_PRODUCTNAME2] because of its closing bracket.
     */
    public static String resolveAppString(Context context, int id) {
        String string = context.getResources().getString(id);
        if (string.contains("[APPNAME]")) {
            string = string.replace("[APPNAME]", context.getResources().getString(R.string.app_name));
        }
        if (string.contains("[APPTITLE]")) {
            string = string.replace("[APPTITLE]", context.getResources().getString(R.string.app_title));
        }
        if (string.contains("[DESKTOP_PRODUCTNAME]")) {
            string = string.replace("[DESKTOP_PRODUCTNAME]", context.getResources().getString(R.string.desktop_productname));
        }
        if (string.contains("[DESKTOP_PRODUCTNAME2]")) {
            string = string.replace("[DESKTOP_PRODUCTNAME2]", context.getResources().getString(R.string.desktop_productname2));
        }
        if (string.contains("[DESKTOP_PRODUCTNAME_SHORT]")) {
            string = string.replace("[DESKTOP_PRODUCTNAME_SHORT]", context.getResources().getString(R.string.desktop_productname_short));
        }
        if (string.contains("[CONTACT_MAIL]")) {
            string = string.replace("[CONTACT_MAIL]", context.getResources().getString(R.string.contact_mail_address));
        }
        if (string.contains("[PRODUCER]")) {
            string = string.replace("[PRODUCER]", context.getResources().getString(R.string.app_producer));
        }
        return string;
    }
}
