/*
 * Builds the settings page: it fills the version and info text views, wires the link, rating,
 * analytics and close controls, and paints a scaled dashboard screenshot. Link clicks pass a URL
 * string to host.setTitle. They are ignored while the activity is finishing, while no status
 * source is set, while the source is selected, or while host is null. The screenshot bitmap comes
 * from a TileStateManager handed in through setStatusSource. Both that call and onCreateView run
 * refreshScreenshot, so whichever happens last has both the source and rootView and draws the
 * image. onPause clears the source's highlight.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.FileTypes;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.TileStateManager;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.AppUninstallManager;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.RatingUtils;

import java.util.Locale;
import java.util.Scanner;

import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;

/**
 * Settings page fragment
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Supplies the dashboard bitmap and the selected state that the link guards check. It is null
     * until setStatusSource runs, and while it is null the links do nothing and no screenshot is
     * drawn.
     */
    protected TileStateManager screenshotSource = null;
    private DatabaseHelper preferences = null;


    /**
     * Sets page type, layout and tracking names
     */
    public SettingsFragment()
    {
        // These inherited fields configure the base fragment. fragmentName and parentName also
        // make up the event names and labels passed to trackEvent below, for example the label
        // "Settings_Button".
        pageKind = FragmentType.SETTINGS;
        layoutResId = R.layout.fragment_settings;
        fragmentName = "Settings";
        parentName = "SystemTracking";
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is read straight after this call, so the base implementation must have set it
        // up before any of the lookups below.
        super.onCreateView(inflater, container, savedInstanceState);

        // Every view lookup in this method is null-checked, so a layout without a given view
        // simply skips that feature.
        TextView version_tv = rootView.findViewById(R.id.textView_version_text);
        if( version_tv != null )
        {
            try {
                PackageInfo pinfo = TelrodorApp.getApplicationInstance().getPackageManager().getPackageInfo(TelrodorApp.getApplicationInstance().getPackageName(), 0);
                // Only the first token from a scanner over the version name, with "_" as the
                // delimiter argument, is shown. If no token exists, the label keeps its layout
                // text and visibility.
                Scanner parses = DeviceUtils.scannerWithEscapedDelimiter(pinfo.versionName, "_");
                if(parses.hasNext()) {
                    String str = parses.next();

                    version_tv.setText(getResources().getString(R.string.version) + " " + str);
                    version_tv.setVisibility(View.VISIBLE);
                }
                parses.close();
            } catch (PackageManager.NameNotFoundException e)
            {
                // The lookup is for the app's own package; if it fails, the label stays as laid
                // out.
                e.printStackTrace();
            }
        }

        TextView analytics_tv = rootView.findViewById(R.id.textView_analytics_text);
        if ( analytics_tv != null ) {

            // This text view and the two after it are filled the same way, each from its own
            // string resource through RatingUtils.resolveAppString with the application context.
            CharSequence text = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.settings_analytics_check_text);
            analytics_tv.setText(text);
        }

        TextView content_tv = rootView.findViewById(R.id.textView_content_text);
        if ( content_tv != null ) {

            CharSequence text = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.settings_content_text);
            content_tv.setText(text);
        }

        TextView thanks_tv = rootView.findViewById(R.id.textView_thank_you_text);
        if ( thanks_tv != null ) {

            CharSequence text = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.settings_thank_you_text);
            thanks_tv.setText(text);
        }

        TextView newsfeed_tv = rootView.findViewById(R.id.textView_newsfeed_contenttext);
        if ( newsfeed_tv != null ) {

            CharSequence text = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.settings_newsfeed_content);
            newsfeed_tv.setText(text);
        }

        TextView affAdvertise_tv = rootView.findViewById(R.id.textView_newsfeed_link);
        if(affAdvertise_tv != null)
        {
            affAdvertise_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The start event is logged before the guard, so it is recorded even when the
                    // click is then ignored. The matching open event at the end is logged only
                    // after a URL has been passed on.
                    BaseActivity.trackEvent(true, parentName, "Start_Open_AffiliateAdvertise_Website", fragmentName+"_Button");

                    // Ignores the click while the activity is finishing, when no status source is
                    // set, while the source is selected, or when there is no host to receive the
                    // URL.
                    if( getActivity().isFinishing() || screenshotSource == null || screenshotSource.isSelected() || host == null )
                        return;

                    // version and cmp start empty and are reset to "" after the lookups. A failed
                    // package lookup or missing settings therefore gives empty query values rather
                    // than the text "null".
                    String version = "";
                    String cmp = "";
                    PackageInfo pinfo = null;
                    try {
                        pinfo = TelrodorApp.getApplicationInstance().getPackageManager().getPackageInfo(TelrodorApp.getApplicationInstance().getPackageName(), 0);

                    } catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    if( pinfo != null )
                    {
                        // Same first-token rule as the version label at the top of onCreateView.
                        Scanner parses = DeviceUtils.scannerWithEscapedDelimiter(pinfo.versionName,"_");
                        if( parses.hasNext() ) {
                            version = parses.next();
                        }
                        parses.close();
                    }

                    // cmp is the message stored in the app settings object; it stays empty when no
                    // settings exist.
                    CleanStats cleanstat = AppSettings.getInstance().getSettings();
                    if( cleanstat != null )
                    {
                        cmp = cleanstat.getMessage();
                    }

                    if(cmp==null)
                    {
                        cmp = "";
                    }

                    if(version==null)
                    {
                        version = "";
                    }

                    String locale = Locale.getDefault().toString();
                    // Build flavor comparison: only one product uses the advertise link
                    if ("productone".equals("producttwo"))
                    {
                        host.setTitle(getResources().getString(R.string.product_website_http_advertise)+"?language="+locale+"&cmp="+cmp+"&version="+version);
                    }
                    else
                    {
                        host.setTitle(getResources().getString(R.string.product_website_http_settings));
                    }

                    BaseActivity.trackEvent(true, parentName, "Open_AffiliateAdvertise_Website", fragmentName+"_Button");
                }
            });
        }


        TextView privacypolicy_tv = rootView.findViewById(R.id.textView_footer_privacypolicy);
        if( privacypolicy_tv != null )
        {
            privacypolicy_tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same guard as the newsfeed link.
                    if( getActivity().isFinishing() || screenshotSource == null || screenshotSource.isSelected() || host == null )
                        return;

                    // Hands the privacy policy string resource to host, then logs the open event.
                    host.setTitle(getResources().getString(R.string.privacy_policy_link));

                    BaseActivity.trackEvent(true, parentName, "Open_PrivacyPolicy_Website", fragmentName+"_Button");
                }
            });
        }

        TextView termsofuse_tv = rootView.findViewById(R.id.textView_footer_termsofuse);
        if( termsofuse_tv != null )
        {
            termsofuse_tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if( getActivity().isFinishing() || screenshotSource == null || screenshotSource.isSelected() || host == null )
                        return;

                    // Hands the terms of use string resource to host, then logs the open event.
                    host.setTitle(getResources().getString(R.string.terms_of_use_link));

                    BaseActivity.trackEvent(true, parentName, "Open_TermsOfUse_Website", fragmentName+"_Button");
                }
            });
        }


        ButtonView rate_btn = rootView.findViewById( R.id.buttonview_ratebtn );
        if( rate_btn != null )
        {

            rate_btn.setClickListener( new ButtonClickListener() {

                @Override
                public void onClick() {

                    // The literal "SystemTracking" matches the parentName set in the constructor.
                    BaseActivity.trackEvent(true, "SystemTracking", "Open_PlayStore", fragmentName+"_Button");

                    String market_url = "";

                    // Without the Play Store package, the store URL is chosen by the app's
                    // installer. The installer package name is matched against
                    // FileTypes.storePackages, and the template at the same index in
                    // storeUrlTemplates is used, so the two arrays must stay aligned. A null or
                    // unknown installer matches nothing and leaves market_url empty, so no intent
                    // is started.
                    if( !AppUninstallManager.isPackageInstalled("com.android.vending") )
                    {
                        String packageName = AppUninstallManager.getInstallerPackage(getActivity().getPackageName());
                        int i = 0;
                        while( i<FileTypes.storePackages.length)
                        {
                            if( FileTypes.storePackages[i].equals(packageName) )
                            {
                                market_url = FileTypes.storeUrlTemplates[i];
                                break;
                            }

                            ++i;
                        }

                    }else
                    {
                        // When the Play Store is present, the market_url resource is used whatever
                        // the installer was.
                        market_url = TelrodorApp.getAppContext().getResources().getString(R.string.market_url);
                    }

                    if( market_url != null && !market_url.isEmpty() )
                    {
                        // The template's %s receives the package name; for example, a template
                        // "x%s" becomes "xcom.nero.tuneitup".
                        market_url = String.format(market_url, "com.nero.tuneitup");
                        try {
                            // Starts the view intent only while the activity is alive. If no
                            // installed app handles the URL, the ActivityNotFoundException is
                            // caught and the tap has no effect.
                            if (!getActivity().isFinishing()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(market_url));
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        CheckBox checkbox = rootView.findViewById( R.id.checkBox_analytics );
        if( checkbox != null )
        {
            // The box starts from the settings' getAutoClean value when settings exist, and from
            // the layout default otherwise. The listener is attached after setChecked, so this
            // initial state fires no event and writes nothing.
            CleanStats cleanstat = AppSettings.getInstance().getSettings();
            if( cleanstat != null )
            {
                checkbox.setChecked(cleanstat.getAutoClean());
            }

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if( !isChecked )
                    {
                        BaseActivity.trackEvent(false, "SystemTracking", "Cancel_Analytics", fragmentName+"_CheckBox");
                    }else
                    {
                        BaseActivity.trackEvent(false, "SystemTracking", "Start_Analytics", fragmentName+"_CheckBox");
                    }

                    // Each toggle logs Start_Analytics or Cancel_Analytics, then stores the new
                    // state through AppSettings.setCompact.
                    AppSettings.getInstance().setCompact(isChecked);
                }
            });

        }

        ImageView screenshot = this.rootView.findViewById(R.id.imageView_dashboard_screenshot);
        if( screenshot != null )
        {
            screenshot.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    BaseActivity.trackEvent(true, "SystemTracking", "Close_Fragment_"+fragmentName, fragmentName+"_ScreenShoot");
                    // Tapping the screenshot closes the page through the activity's back handling.
                    getActivity().onBackPressed();
                }
            });
        }

        ImageView logo = this.rootView.findViewById(R.id.imageView_logo);
        if( screenshot != null && "productone".equals("productthree") )
        {
            logo.setVisibility(View.INVISIBLE);
        }

        // First draw attempt; it does nothing until setStatusSource has supplied a source.
        refreshScreenshot();

        return this.rootView;
    }




    @Override
    public void onPause()
    {
        super.onPause();

        // When the page is left, the source's highlight is turned off, provided a source was
        // given.
        if( screenshotSource != null )
        {
            screenshotSource.setHighlighted(false);
        }
    }


    @Override
    public void setStatusSource(TileStateManager source)
    {
        // Redraws immediately when the view already exists. Passing null leaves the previously
        // drawn image in place.
        screenshotSource = source;

        refreshScreenshot();
    }


    @Override
    public void onPageKindSet(FragmentType pagKind)
    {
        if( animationFinished )
        {
        }
    }



    @Override
    public void onMessage(String msg, Object obj)
    {

    }




    //region Dashboard Screenshot

    /**
     * Renders the dashboard screenshot scaled into the screenshot view
     */
    private void refreshScreenshot()
    {

        // If either piece is missing, nothing is done here; the later of onCreateView and
        // setStatusSource supplies the missing one and calls again.
        if( screenshotSource == null || rootView == null )
            return;

        final ImageView screenshot = rootView.findViewById(R.id.imageView_dashboard_screenshot);
        if( screenshot != null )
        {
            // The work is posted to the view's queue so that it runs after the pending layout
            // pass, when the bounds are known. If the bounds are still zero, the size check below
            // stops it.
            screenshot.post( new Runnable()
            {
                @Override
                public void run() {

                    final Bitmap bmp_backup = screenshotSource.getBackground();

                    // A missing or recycled bitmap cannot be drawn, so the run stops without
                    // changing the image.
                    if (bmp_backup == null || bmp_backup.isRecycled()) return;

                    final int left = screenshot.getLeft();
                    final int right = screenshot.getRight();
                    final int top = screenshot.getTop();
                    final int bottom = screenshot.getBottom();
                    final int height = bottom - top;
                    final int width = right - left;

                    if (width <= 0 || height <= 0) return;

                    // The scale fits the bitmap's height to the view's height, and the width
                    // follows the same factor. Example: a 400×800 view and a 1080×1920 bitmap give
                    // a scale of 800/1920 ≈ 0.4167 and a scaled bitmap of about 450×800.
                    final float scale = ((float)height / 1.f) / bmp_backup.getHeight();
                    try {
                        Bitmap dest_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(dest_bmp);

                        Matrix mat = new Matrix();
                        mat.postScale(scale, scale);

                        Bitmap scaled_bmp = Bitmap.createBitmap(bmp_backup, 0, 0, bmp_backup.getWidth(), bmp_backup.getHeight(), mat, true);

                        // Copies the top-left width×height region of the scaled bitmap into the
                        // view-sized target. In the example above, the rightmost 50 or so pixels
                        // are cut off while the left edge stays aligned.
                        canvas.drawBitmap(scaled_bmp, new Rect(0, 0, width, height), new Rect(0, 0, width, height), new Paint());

                        screenshot.setImageBitmap(dest_bmp);

                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    } catch (IllegalArgumentException error) {

                        error.printStackTrace();
                    } catch (NullPointerException error) {

                        error.printStackTrace();
                    }
                }
            });
        }
    }


    //endregion

}
