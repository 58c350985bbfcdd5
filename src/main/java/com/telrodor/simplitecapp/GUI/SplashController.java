/*
 * Drives the splash overlay. Setters collect text, colors, button labels, background bytes and a
 * mode, and show applies them to a given layout while hiding the activity's main root.
 * showBackground fills the default background, icon and logo from a ThumbnailCache, loading and
 * caching the background bitmap on a cache miss. Buttons appear only in a mode other than NORMAL,
 * and their clicks report back to that same ThumbnailCache. hide restores the main root and hides
 * the text and buttons; hideLayout also clears the images and drops the stored background bytes.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.util.ImageUtils;

/**
 * Controls and displays image and text content on the Splash layout
 */
public class SplashController
{

    /**
     * Encoded image bytes that show decodes. hideLayout drops them, so a later show keeps whatever
     * background is already set.
     */
    private byte[] backgroundData = null;
    private int iconSize = 0;
    private int logoSize = 0;

    private String contentText = "";

    /**
     * The default of 1 keeps the buttons' own colors. show applies a value only when it is below
     * 1, using the primary one as background color and the secondary one as text color on both
     * buttons.
     */
    private int primaryAlign = 1;
    private int secondaryAlign = 1;

    private String moreButtonText = "";
    private String okButtonText = "";
    /**
     * Set only by setMoreButton and never reset here, so once a more button has been requested,
     * every later show uses the two-button arrangement.
     */
    private boolean hasMoreButton = false;

    /**
     * In NORMAL mode, show leaves the button container untouched; WHATSNEW and NEWSFEED both make
     * it visible.
     */
    private SplashMode mode = SplashMode.NORMAL;

    /**
     * Supplies cached bitmaps and icons and receives the button clicks. When it is null,
     * showBackground does nothing and button clicks have no effect.
     */
    private ThumbnailCache callback = null;


    public enum SplashMode
    {
        NORMAL,
        WHATSNEW,
        NEWSFEED
    }


    /**
     * Constructor
     *
     * @param callback Reference
     */
    public SplashController(ThumbnailCache callback)
    {
        this.callback = callback;
    }


    /**
     * Sets the content text shown on the splash layout
     *
     * @param message Content text
     */
    public void setContentText( String message )
    {
        // A null or empty text makes show leave the text view as it was.
        contentText = message;
    }


    /**
     * Sets the primary alignment value applied to the splash buttons
     *
     * @param align Alignment value
     */
    public void setPrimaryAlign( int align )
    {
        primaryAlign = align;
    }


    /**
     * Sets the secondary alignment value applied to the splash buttons
     *
     * @param align Alignment value
     */
    public void setSecondaryAlign(int align)
    {
        secondaryAlign = align;
    }


    /**
     * Sets the text of the more button and enables it
     *
     * @param btntext Button Text
     */
    public void setMoreButton( String btntext )
    {
        // Besides showing this button, show then gives the ok button the cancel label, the smaller
        // detail font and left alignment.
        moreButtonText = btntext;
        hasMoreButton = true;
    }


    /**
     * Sets the text of the ok button
     *
     * @param btntext Button Text
     */
    public void setOkButtonText( String btntext )
    {
        // A null or empty value keeps the mode's default label on the ok button.
        okButtonText = btntext;
    }



    /**
     * Sets background image to use
     *
     * @param data Image Byte array
     */
    public void setBackgroundData( byte[] data )
    {
        // The array is held by reference until show decodes it or hideLayout drops it.
        backgroundData = data;
    }


    /**
     * Sets the splash mode
     *
     * @param mode SplashMode
     */
    public void setMode( SplashMode mode )
    {
        this.mode = mode;
    }



    /**
     * Loads default background image and displays to view
     *
     */
    public void showBackground( RelativeLayout splashLayout )
    {
        // Without a cache or a layout, nothing is set.
        if( callback == null || splashLayout == null )
            return;

        // The cache is keyed by drawable resource id. On a miss, the resource is loaded scaled and
        // stored only when the bitmap is usable, so a failed load is tried again on the next call.
        Bitmap bmp = callback.getBitmap( R.drawable.app_bg );
        if( bmp == null )
        {
            bmp = ImageUtils.loadResourceScaled(R.drawable.app_bg,-1,0);

            if( bmp != null && !bmp.isRecycled() )
            {
                callback.putBitmap(R.drawable.app_bg, bmp);
            }
        }

        ImageView imagev = splashLayout.findViewById( R.id.imageView_splash_background );
        if( imagev != null )
        {
            if( bmp != null && !bmp.isRecycled() )
            {
                imagev.setImageBitmap(bmp);
            }else
            {
                // Without a usable bitmap, the view gets the app background color instead.
                imagev.setBackgroundColor(TelrodorApp.getAppContext().getResources().getColor(R.color.APPBACKGROUND));
            }
        }

        imagev = splashLayout.findViewById( R.id.imageView_splash_icon );
        // Unlike the background view, the icon and logo views are passed to setIcon without a null
        // check here.
        callback.setIcon(imagev, R.drawable.splash_icon);

        imagev = splashLayout.findViewById( R.id.imageView_splash_logo );
        callback.setIcon(imagev, R.drawable.splash_logo);
    }



    /**
     * Clears the images of the Splash layout and hides its content
     *
     * @param splashLayout Layout reference
     */
    public void hideLayout( RelativeLayout splashLayout )
    {
        // Only clears images and hides children; the splash layout's own visibility is not changed
        // here.
        if( splashLayout != null )
        {
            ImageView imagev = splashLayout.findViewById( R.id.imageView_splash_background );
            if( imagev != null )
            {
                // The background view loses its image but keeps its visibility, whereas the icon
                // and logo are also set GONE.
                imagev.setImageBitmap(null);
            }

            imagev = splashLayout.findViewById( R.id.imageView_splash_icon );
            if( imagev != null )
            {
                imagev.setImageBitmap(null);
                imagev.setVisibility(View.GONE);
            }

            imagev = splashLayout.findViewById( R.id.imageView_splash_logo );
            if( imagev != null )
            {
                imagev.setImageBitmap(null);
                imagev.setVisibility(View.GONE);
            }

            TextView textv = splashLayout.findViewById( R.id.textView_splash_contenttext );
            if( textv != null )
            {
                textv.setVisibility(View.GONE);
            }

            RelativeLayout btnlayout = splashLayout.findViewById( R.id.relLayout_splashbtn_container );
            if( btnlayout != null )
            {
                btnlayout.setVisibility(View.GONE);
            }
        }

        if( backgroundData != null )
        {
            backgroundData = null;
        }
    }



    /**
     * Shows splash layout
     */
    public void show( Activity activity, RelativeLayout splashLayout )
    {
        // Hide main layout
        RelativeLayout main_fullscreen_layout = activity.findViewById(R.id.relLayout_fullscreen_root);
        if( main_fullscreen_layout != null )
        {
            // INVISIBLE rather than GONE keeps the main root's space in the layout while the
            // splash covers it.
            main_fullscreen_layout.setVisibility(View.INVISIBLE);
        }


        if( splashLayout != null )
        {
            splashLayout.setVisibility(View.VISIBLE);
            // Alpha is reset to 1 so that a splash faded out earlier appears fully opaque again.
            splashLayout.setAlpha(1.f);

            // Foreground
            ImageView imageview = splashLayout.findViewById(R.id.imageView_splash_logo);
            if( imageview != null )
            {
                // The logo is cleared and hidden on every show, even after showBackground has set
                // it.
                imageview.setImageBitmap(null);
                imageview.setVisibility(View.INVISIBLE);
            }

            if( contentText != null && !contentText.isEmpty() )
            {
                TextView textview = splashLayout.findViewById(R.id.textView_splash_contenttext);
                if( textview != null )
                {
                    textview.setVisibility(View.VISIBLE);
                    textview.setText( contentText );
                }
            }

            // When the bytes decode to a usable bitmap, it replaces the background and the icon is
            // hidden, so the icon only stays with the default background. A failed decode leaves
            // both views unchanged.
            if( backgroundData != null && backgroundData.length > 0 )
            {
                ImageView bckgr = splashLayout.findViewById(R.id.imageView_splash_background);
                if (bckgr != null) {
                    Bitmap bmp = ImageUtils.decodeFittedToScreen(null, null, null, backgroundData,
                                    null);
                    if(bmp != null && !bmp.isRecycled()) {
                        bckgr.setImageBitmap(bmp);

                        ImageView iconView = splashLayout.findViewById(R.id.imageView_splash_icon);
                        if (iconView != null) {
                            iconView.setImageBitmap(null);
                            iconView.setVisibility(View.GONE);
                        }
                    }
                }
            }


            if( mode != SplashMode.NORMAL )
            {
                RelativeLayout buttons_layout = splashLayout.findViewById( R.id.relLayout_splashbtn_container );
                if( buttons_layout != null )
                {
                    buttons_layout.setVisibility(View.VISIBLE);

                    // OK button
                    ButtonView button = splashLayout.findViewById( R.id.buttonview_popup_okbtn );
                    if( button != null )
                    {
                        if( primaryAlign < 1 )
                        {
                            button.setButtonBackgroundColor(primaryAlign);
                        }

                        if( secondaryAlign < 1 )
                        {
                            button.setButtonTextColor(secondaryAlign);
                        }

                        if( hasMoreButton ) {
                            // Dividing the pixel dimension by the display density turns it back
                            // into density-independent units; for example, 48 px at density 3.0
                            // gives 16.
                            button.setButtonTextSize((float) TelrodorApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.font_button_detail)
                                    / TelrodorApp.getAppContext().getResources().getDisplayMetrics().density);

                            button.setText(TelrodorApp.getAppContext().getResources().getString(R.string.button_cancel_text));

                            // The cast requires the button's parent to be a RelativeLayout. The
                            // rule is added to the button's existing params, placing it at the
                            // left with the more button beside it.
                            RelativeLayout.LayoutParams rlpar = (RelativeLayout.LayoutParams) button.getLayoutParams();
                            rlpar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            button.setLayoutParams(rlpar);
                        }else
                        {
                            button.setButtonTextSize((float)TelrodorApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.font_button)
                                    / TelrodorApp.getAppContext().getResources().getDisplayMetrics().density);

                            button.setText(TelrodorApp.getAppContext().getResources().getString(R.string.button_next_text));

                            RelativeLayout.LayoutParams rlpar = (RelativeLayout.LayoutParams) button.getLayoutParams();
                            // On its own, the ok button sits at the right edge and carries the
                            // next label.
                            rlpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            button.setLayoutParams(rlpar);
                        }

                        // A text from setOkButtonText replaces the mode's cancel or next text.
                        if( okButtonText != null && !okButtonText.isEmpty() )
                        {
                            button.setText(okButtonText);
                        }


                        button.setClickListener(new ButtonClickListener()
                        {
                            @Override
                            public void onClick()
                            {
                                if( callback != null )
                                {
                                    // Dismissal is left to the callback; this click does not hide
                                    // anything here.
                                    callback.onSplashDismissed();
                                }
                            }
                        });
                    }


                    // More button
                    button = splashLayout.findViewById( R.id.buttonview_popup_morebtn );
                    if( button != null )
                    {
                        if( hasMoreButton ) {
                            button.setVisibility(View.VISIBLE);
                            // The more button takes the stored label, reports clicks as
                            // onSplashLinkClicked, and gets the same color rule as the ok button.
                            button.setText( moreButtonText );

                            button.setClickListener(new ButtonClickListener() {
                                @Override
                                public void onClick() {
                                    if (callback != null) {
                                        callback.onSplashLinkClicked();
                                    }
                                }
                            });

                            if( primaryAlign < 1 )
                            {
                                button.setButtonBackgroundColor(primaryAlign);
                            }

                            if( secondaryAlign < 1 )
                            {
                                button.setButtonTextColor(secondaryAlign);
                            }
                        }else
                        {
                            // Without a more button, it is removed from the layout entirely.
                            button.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }




    /**
     * Shows the main layout and hides the splash text and buttons
     */
    public void hide( Activity activity, RelativeLayout splashLayout )
    {
        // Reverses show's visibility changes for the main root, the text and the buttons, but
        // keeps the images and backgroundData; hideLayout is the method that releases those.
        RelativeLayout main_fullscreen_layout = activity.findViewById(R.id.relLayout_fullscreen_root);
        if( main_fullscreen_layout != null )
        {
            main_fullscreen_layout.setVisibility(View.VISIBLE);
        }

        if( splashLayout != null )
        {
            TextView textview = splashLayout.findViewById( R.id.textView_splash_contenttext );
            if( textview != null )
            {
                textview.setVisibility( View.GONE );
            }

            RelativeLayout buttons_layout = splashLayout.findViewById( R.id.relLayout_splashbtn_container );
            if( buttons_layout != null )
            {
                buttons_layout.setVisibility(View.GONE);
            }
        }
    }

}
