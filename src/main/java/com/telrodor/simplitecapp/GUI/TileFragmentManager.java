/*
 * Builds and swaps the app's page fragments inside one container view of an Activity.
 * configureLayout must run first: it stores the container id, works out the tile area from the
 * screen and resource dimensions, clears the back stack and any old tile container, and adds a
 * fresh one. showFragment creates a page through createFragment and replaces the container's
 * content with it, pushing a back stack entry that goBack pops again. activeFragments keeps the
 * last fragment added per type for findFragment and findVisibleFragment, and fullscreenActive,
 * reported by canAct, records whether a full-screen page is showing.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.TileStateManager;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.BrowserListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.CallListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.GpsDataFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.PrivacyCleanerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.CacheListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.DownloadListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.LargeFileListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.MediaViewerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.ShrinkFileListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.UninstallListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WhatsAppListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidSystemBooster.ProcessListTile;
import com.galtalor.Tiles.MobileSync.MobileSyncFragment;

import telrodor.com.app.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tile container and the privacy and storage cleaner list pages are given this object through
 * setActionMenu, which exposes getSize, canAct and onTypeChanged below.
 */
public class TileFragmentManager implements LayoutCallbacks {
	private Context context = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Handed to every fragment createFragment builds as its status source.
	 */
	private TileStateManager listener = null;
	
	private int spanCount = -1;
	/**
	 * Stays -1 until configureLayout runs, and both showFragment and the container add need it
	 * above 0.
	 */
	private int containerId = -1;
	private Point screenSize = null;
	/**
	 * Null until configureLayout has run, so getSize returns null before that.
	 */
	private Point tileSize = null;
	private int rowCount = 0;
	private int padding = 0;
	
	/**
	 * Set when showFragment succeeds and cleared when goBack leaves the last full-screen page.
	 */
	private boolean fullscreenActive = false;
	
	private final ArrayList<Object> pendingItems = new ArrayList<Object>();
	// we need to know which container is used
	private final HashMap<Integer, ContainerState> containerStates = new HashMap<Integer, ContainerState>();
	// also search for the latest active fragment
	private final HashMap<FragmentType, BaseFragment> activeFragments = new HashMap<FragmentType, BaseFragment>();
	
	public TileFragmentManager(Context context, TileStateManager listener) {
		this.context = context;
		
		if (this.context != null) {
			// The context must be an Activity or this cast throws. With a null
			// context fragmentManager stays null, and every method that checks it does nothing and
			// returns false or null.
			fragmentManager = ((Activity) this.context).getFragmentManager();
		}
		
		this.listener = listener;
	}
	
	/**
	 * Only the tile height is scaled by heightFactor. Example for the width: a 1080 px wide screen
	 * with dashboardBorder 16 and tileBorder 8 gives 1080 - (32 + 8) = 1040.
	 */
	public void configureLayout(final int containerId, final int spanCount, final int rowCount,
			final int padding, float heightFactor) {
		this.containerId = containerId;
		this.spanCount = spanCount;
		this.rowCount = rowCount; 
		this.padding = padding;
		
		// get the size of the screen
		screenSize = telrodor.com.app.DeviceUtils.getScreenSize(context);
		
		// Dimensions are read through the application context from TelrodorApp, not from the
		// passed context.
		int actionBarHeight = TelrodorApp
				.getAppContext()
				.getResources()
				.getDimensionPixelSize(
						R.dimen.actionbar_height);
				
		
		int bottomBar =  TelrodorApp
				.getAppContext()
				.getResources()
				.getDimensionPixelSize(
						R.dimen.overhead_height1);
		
		int statusBarHeight = DeviceUtils.getStatusBarHeight(TelrodorApp.getAppContext());
		
		int dashboardBorder = TelrodorApp.getAppContext()
				.getResources()
				.getDimensionPixelOffset(
						R.dimen.dashboard_border);
		int tileBorderTop = TelrodorApp.getAppContext()
				.getResources().getDimensionPixelOffset(
						R.dimen.tile_border_top);
		
		// horizontal border = 2 *border + padding (between tiles horizontally)
		int tileBorder = TelrodorApp.getAppContext()
				.getResources().getDimensionPixelOffset(
						R.dimen.tile_border);
		
		// tile area: screen minus bars and borders, the height scaled by heightFactor
		final int width = (int) ((float)screenSize.x - (2*dashboardBorder + tileBorder));
		// Example: height 1920 minus action bar 112, status bar 48, bottom bar 100, tileBorderTop
		// 10, tileBorder 8 and dashboardBorder 16 (294 in all) leaves 1626, and heightFactor 0.5
		// gives 813. The int cast truncates toward zero.
		final int height = (int) (((float)screenSize.y - (actionBarHeight + statusBarHeight + bottomBar + tileBorderTop + tileBorder + dashboardBorder)) * heightFactor);
		
		tileSize = new Point(width, height);
		
		// get the container.
		if (fragmentManager != null) {
			// a little bit of cleanup just to be safe
			if (fragmentManager.getBackStackEntryCount() > 0) {
				// A null name with POP_BACK_STACK_INCLUSIVE drops every entry, so no earlier
				// full-screen page survives a new configuration.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			
			// Containers are added with the enum name as their tag, which is how the one added by
			// an earlier configureLayout is found here.
			Fragment existing = fragmentManager.findFragmentByTag(FragmentType.TILECONTAINER.toString());
			if (existing != null) {
				// remove the tiles first.
				removeTileFragments();
				
				// Context is cast to MainActivity here and in the other methods. Each transaction
				// is committed only while the activity is not finishing.
				final MainActivity activity = (MainActivity)context;
				
				if (activity != null && !activity.isFinishing()) {
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(existing);
					fragmentTransaction.commit();
				}
			}
		}
		
		// A new container is created even when no old one existed, but it is added only when
		// containerId is positive.
		final BaseFragment container = createFragment(FragmentType.TILECONTAINER);

		if (container != null) {
			if (containerId > 0) {
				addFragment(container, FragmentType.TILECONTAINER, containerId);	
			}
		}
	}
	
	// removes every tile fragment except the tile container
	public void removeTileFragments() {
		final FragmentType[] fragmentTypes = FragmentType.values();
		
		// remove all tiles
		for (FragmentType type : fragmentTypes) {
			final String typeName = type.toString();
			// Tiles are found by name. Every constant containing TILE other than TILECONTAINER is
			// used as a tag, which covers the six constants SYSTEMBOOSTERTILE through
			// FACEBOOKTILE. Each one found is removed in its own transaction.
			if (typeName.contains("TILE") && !typeName.equals(FragmentType.TILECONTAINER.toString())) {
				final Fragment existing = fragmentManager.findFragmentByTag(typeName);
				if (existing != null) {
					final MainActivity activity = (MainActivity)context;
					
					if (activity != null && !activity.isFinishing()) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.remove(existing);
						fragmentTransaction.commit();
					}
				}
			}
		}
	}
	
	@Override
	public Point getSize() {
		// Null before configureLayout.
		return tileSize;
	}
	
	/**
	 * Adds without a back stack entry or animation, using the type name as tag. Returns false only
	 * when the fragment manager or the fragment is null. The position and the activeFragments
	 * entry are set, and true is returned, even when the activity is finishing and nothing is
	 * committed.
	 */
	public boolean addFragment(BaseFragment fragment, FragmentType itemId, int target) {
		boolean result = false;
		
		if (fragmentManager != null && fragment != null) {
			// A target without an entry in containerStates is simply not marked; the add still
			// goes ahead.
			ContainerState state = containerStates.get(target);
			
			if (state != null) {
				state.attached = true;
			}
			
			fragment.setPosition(target);
			// A later fragment of the same type overwrites this entry, so only the last one per
			// type is tracked.
			activeFragments.put(itemId, fragment);
			
			final MainActivity activity = (MainActivity)context;
			
			if (activity != null && !activity.isFinishing()) {
				// create a new transaction
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(target, fragment, itemId.toString());
				fragmentTransaction.commit();
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Removes whatever findVisibleFragment returns, that is, a visible page that is not a tile.
	 * Animations are set only when the back stack is non-empty. They mirror replaceFragment's, so
	 * a page slides out the way it came in. Returns true whenever a page was found, even if the
	 * activity is finishing.
	 */
	public boolean removeCurrentFragment() {
		boolean result = false;
		BaseFragment currentFragment = findVisibleFragment();
		
		if (currentFragment != null) {
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// Choose the animation type, depending on the page/tile kind
			if (fragmentManager.getBackStackEntryCount() > 0) {
				currentFragment.animationFinished = false;
				
				if (currentFragment.getPageKind() == FragmentType.SETTINGS) {
					fragmentTransaction.setCustomAnimations(
							R.animator.slide_in_right_settings,
							R.animator.slide_out_left_settings,
							R.animator.slide_in_left_settings,
							R.animator.slide_out_right_settings);
				} else {
					fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
						R.animator.slide_in_right, R.animator.slide_out_left);
				}
			}
			
			final MainActivity activity = (MainActivity)context;
			
			if (activity != null && !activity.isFinishing()) {
				fragmentTransaction.remove(currentFragment);
				fragmentTransaction.commit();
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Replaces the content of containerId, tagging it with the type name, and pushes a back stack
	 * entry so a pop restores the previous content. The four animations are enter, exit, pop enter
	 * and pop exit, and settings pages have their own set. Unlike addFragment, this returns true
	 * only when the commit happens, though the position and map entry are updated in any case.
	 */
	public boolean replaceFragment(BaseFragment fragment, FragmentType type) {
		boolean result = false;
		
		if (fragmentManager != null && fragment != null) {
			// findFragment later looks the fragment up by this container id.
			fragment.setPosition(containerId);
			activeFragments.put(type, fragment);
			
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// Choose the animation
			fragment.animationFinished = false;
			
			if (fragment.getPageKind() == FragmentType.SETTINGS) {
				fragmentTransaction.setCustomAnimations(
						R.animator.slide_in_left_settings, 
						R.animator.slide_out_right_settings,
						R.animator.slide_in_right_settings,
						R.animator.slide_out_left_settings);
			} else {
				fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
						R.animator.slide_in_left, R.animator.slide_out_right);
			}
			
			final MainActivity activity = (MainActivity)context;
			
			if (activity != null && !activity.isFinishing()) {
				fragmentTransaction.replace(containerId, fragment, type.toString());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Takes the container id stored for the type (0 if the type was never added) and asks the
	 * fragment manager what now occupies that container. The result is returned only if it is a
	 * BaseFragment whose pageKind equals itemId. Example: after showFragment(CACHELIST) the id is
	 * containerId; once that page is popped, the container's new occupant must also report
	 * CACHELIST, or null is returned.
	 */
	public BaseFragment findFragment(FragmentType itemId) {
		if (fragmentManager != null ) {
			int id = 0;
			
			if (activeFragments.containsKey(itemId)) {
				id = activeFragments.get(itemId).getPosition();
			}
			
			// Id 0 also finds the support library's headless lifecycle fragment, which is no page.
			android.app.Fragment found = fragmentManager.findFragmentById(id);
			BaseFragment curFrag = (found instanceof BaseFragment) ? (BaseFragment) found : null;
			if( (curFrag != null) && (curFrag.pageKind == itemId) )
				return curFrag;
		}
		
		return null;
	}
	
	// returns the first visible active fragment that is not a tile, or null
	public BaseFragment findVisibleFragment() {
		if (fragmentManager != null) {
			// HashMap order is unspecified, so if several non-tile fragments are visible, which
			// one is returned is not fixed.
			for (BaseFragment fragmentWalker : activeFragments.values()) {
				if (fragmentWalker.isVisible()){
					// skip the tiles
					FragmentType type = fragmentWalker.getPageKind();
					
					if (type == FragmentType.SYSTEMBOOSTERTILE || 
							type == FragmentType.STORAGECLEANERTILE || 
							type == FragmentType.PRIVACYCLEANERTILE || 
							type == FragmentType.AFFILIATETILE || 
							type == FragmentType.MOBILESYNCTILE ||
							type == FragmentType.FACEBOOKTILE)
						continue;
					else
						return fragmentWalker;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Succeeds only for types createFragment builds, and only after configureLayout has set a
	 * positive containerId, since replaceFragment must commit.
	 */
	public boolean showFragment(FragmentType itemId, boolean isTablet) {
		boolean result = false;
		
		if (fragmentManager != null) {
			BaseFragment fragmentWalker = null;
			
			fragmentWalker = createFragment(itemId);
			
			if (fragmentWalker != null && containerId > 0 && replaceFragment(fragmentWalker, itemId)) {
				fullscreenActive = true;
				
				return true;
			}
		}
		
		return result;
	}
	
	/**
	 * With more than one back stack entry, the visible page is removed and one entry popped, and
	 * fullscreenActive stays set because an earlier page remains. With one entry or none, this
	 * happens only if fullscreenActive is set; the full-screen root is then made visible and the
	 * flag cleared. Returns false when neither case applies.
	 */
	public boolean goBack() {
		boolean result = false;
		
		if (fragmentManager != null) {
			// hide the active fullscreen fragment
			if (fragmentManager.getBackStackEntryCount() > 1) {
				// remove the active fragment.
				removeCurrentFragment();
				// popBackStack only enqueues the pop, so the entry count is not yet lower when
				// this returns.
				fragmentManager.popBackStack();

				return true;
			}
			
			if (fullscreenActive) {
				removeCurrentFragment();
				fragmentManager.popBackStack();
				
				// fullscreenActive is still true at this point, so the root is set visible.
				setRootVisibility(fullscreenActive);
				
				result = true;
				fullscreenActive = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean canAct() {
		return (fullscreenActive);
	}
	
	/**
	 * Maps a type to a new page. Types without a case give null: NONE, the six tiles,
	 * ABSTRACTBROWSERLIST, the WhatsApp sub-lists and FACEBOOKLOGIN. Only the tile container and
	 * the privacy and storage cleaner lists get this manager through setActionMenu.
	 */
	private BaseFragment createFragment(FragmentType itemId) {
		BaseFragment fragmentWalker = null;
		
		switch(itemId) {
			case TILECONTAINER:	
				fragmentWalker = new TileContainerFragment();
				fragmentWalker.setActionMenu(this);
				break;
			case PRIVACYCLEANERLIST:
				fragmentWalker = new PrivacyCleanerFragment();
				fragmentWalker.setActionMenu(this);
				break;
			case STORAGECLEANERLIST:
				fragmentWalker = new StorageCleanerFragment();
				fragmentWalker.setActionMenu(this);
				break;
			case SYSTEMBOOSTERLIST:
				fragmentWalker = new ProcessListTile();
				break;
			case CALLLIST:
				fragmentWalker = new CallListFragment();
				break;
			case ACTIVEBROWSERLIST:
				fragmentWalker = new BrowserListFragment();
				break;
			case CACHELIST:
				fragmentWalker = new CacheListFragment();
				break;
			case DOWNLOADLIST:
				fragmentWalker = new DownloadListFragment();
				break;
			case WASTELIST:
				fragmentWalker = new WasteListFragment();
				break;
			case WHATSAPPLIST:
				fragmentWalker = new WhatsAppListFragment();
				break;
			case LARGEFILELIST:
				fragmentWalker = new LargeFileListFragment();
				break;
			case SHRINKFILELIST:
				fragmentWalker = new ShrinkFileListFragment();
				break;
			case UNINSTALLLIST:
				fragmentWalker = new UninstallListFragment();
				break;
			case MOBILESYNCDETAILS:
				fragmentWalker = new MobileSyncFragment();
				break;
			case MEDIAVIEWER:
				fragmentWalker = new MediaViewerFragment();
				break;
			case SETTINGS:
				fragmentWalker = new SettingsFragment();
				break;
			case GPSDATALIST:
				fragmentWalker = new GpsDataFragment();
				break;
			default:
				break;
		}
		
		if (fragmentWalker != null) {
			fragmentWalker.setStatusSource(listener);
		}

		return fragmentWalker;
	}
	
	/**
	 * Does nothing if the activity's layout has no full-screen root. Hiding uses INVISIBLE, so the
	 * view keeps its space in the layout.
	 */
	private void setRootVisibility(boolean isVisible) {
		RelativeLayout root = (RelativeLayout)((Activity)context).findViewById(R.id.relLayout_fullscreen_root);
		
		if (root != null) {
			if (isVisible) {
				root.setVisibility(View.VISIBLE);	
			} else {
				root.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Each constant's name doubles as a fragment tag, and removeTileFragments matches on the TILE
	 * substring. Renaming or adding a constant therefore changes which fragments are found or
	 * removed.
	 */
	public enum FragmentType {
		NONE,
		SYSTEMBOOSTERTILE,
		PRIVACYCLEANERTILE,
		STORAGECLEANERTILE,
		MOBILESYNCTILE,
		AFFILIATETILE,
		FACEBOOKTILE,
		TILECONTAINER,
		PRIVACYCLEANERLIST,
		STORAGECLEANERLIST,
		SYSTEMBOOSTERLIST,
		CALLLIST,
		ABSTRACTBROWSERLIST,
		ACTIVEBROWSERLIST,
		CACHELIST,
		DOWNLOADLIST,
		WASTELIST,
		WHATSAPPLIST,
		LARGEFILELIST,
		SHRINKFILELIST,
		UNINSTALLLIST,
		MOBILESYNCDETAILS,
		MEDIAVIEWER,
		SETTINGS,
		WHATSAPPDATABASELIST,
		WHATSAPPAUDIOLIST,
		WHATSAPPIMAGELIST,
		WHATSAPPPROFILEPHOTOLIST,
		WHATSAPPVIDEOLIST,
		WHATSAPPVOICENOTELIST,
		FACEBOOKLOGIN,
		GPSDATALIST
	}
	
	// state of a container, keyed by its id
	public class ContainerState {
		/**
		 * Set by addFragment when a fragment is added to a target that has an entry in
		 * containerStates.
		 */
		public boolean attached;
	}

	/**
	 * Shows newType as a full-screen page through showFragment, passing true for isTablet.
	 * System.gc only asks for a collection, which the runtime may ignore.
	 */
	@Override
	public void onTypeChanged(FragmentType oldType,
			final FragmentType newType) {
		System.gc();
		
		showFragment(newType, true);
	}
}
