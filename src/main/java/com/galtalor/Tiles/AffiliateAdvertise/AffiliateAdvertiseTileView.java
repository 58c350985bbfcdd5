/*
 * Promotion tile that fills in its description and content text from app string resources and,
 * when clicked, starts a tracked website-open action. The text is filled in only while the tile is
 * busy, and the busy flag is then cleared. A click first puts the listener into a loading state.
 * It is then accepted only when a layout helper exists.
 */
package com.galtalor.Tiles.AffiliateAdvertise;

import android.content.Context;
import android.util.AttributeSet;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileView;
import com.telrodor.simplitecapp.util.RatingUtils;

public class AffiliateAdvertiseTileView extends TileView
{
	public AffiliateAdvertiseTileView( Context context )
	{
		super( context, null, TileFragmentManager.FragmentType.AFFILIATETILE, "Promotion" );
	}

	public AffiliateAdvertiseTileView( Context context, AttributeSet attrs )
	{
		super( context, attrs, TileFragmentManager.FragmentType.AFFILIATETILE, "Promotion" );
	}

	/**
	 * defStyle is ignored: all three constructors pass the same fragment type and the "Promotion"
	 * label to TileView.
	 */
	public AffiliateAdvertiseTileView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, TileFragmentManager.FragmentType.AFFILIATETILE, "Promotion" );
	}

	/**
	 * The listener is set to loading before the layoutHelper check, so a click that returns false
	 * still leaves loading set.
	 */
	@Override
	public boolean allowsTileClick()
	{
		if ( listener != null )
			listener.setLoading( true );
		if ( layoutHelper != null )
		{
			BaseActivity.trackEvent( true, key, "Open_AffiliateAdvertise_Website", "Fragment" );
			listener.setTitle( getResources().getString( R.string.product_website_http_advertise ) );
			return true;
		}
		
		return false;
	}

	@Override
	public void refreshViews()
	{
		super.refreshViews();
		setIcon( R.drawable.tile_boost_your_pc_icon );
		updateContent();
	}

	public void updateContent()
	{
		updateDescription();
	}

	/**
	 * Runs only while isBusy() is true; setBusy(false) afterwards means later refreshViews calls
	 * keep the current text until something sets the tile busy again.
	 */
	private void updateDescription()
	{
		if ( isBusy() == true )
		{
			String descStr;
			descStr = RatingUtils.resolveAppString( TelrodorApp.getAppContext(), R.string.affiliateadvertise_fragment_description );
			String contentStr = RatingUtils.resolveAppString( TelrodorApp.getAppContext(), R.string.affiliateadvertise_learn_more_description );
			setContent( contentStr );
			setDescription( descStr );
			setBusy( false );
		}
	}
}
