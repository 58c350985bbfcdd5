/*
 * Base fragment that subclasses configure through protected fields such as layout id, page kind,
 * names, overhead view and status source, and through hooks left empty here. onAttach takes the
 * activity as a FragmentHost; if the cast fails, host stays null and every host call is skipped.
 * onCreate and onResume report to the host, and onResume and onPause maintain the paused flag. The
 * animator listener reads the tile state into healthLevel on start, may refresh the overhead view
 * and calls onTransitionStart; on end it calls resetPageKind, which passes NONE to onPageKindSet.
 */
package com.telrodor.simplitecapp.GUI;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrodor.simplitecapp.TileStateManager;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;

public class BaseFragment extends Fragment
{
	public enum DisplayMode { FULLSCREEN, TILE, }

	/**
	 * Reported to the host on resume and used to query the status source; SETTINGS suppresses
	 * overhead status updates.
	 */
	protected TileFragmentManager.FragmentType pageKind = null;
	/**
	 * Must be set before onCreateView, which inflates it.
	 */
	protected int layoutResId = 0;
	protected String fragmentName = "";
	protected String parentName = "";
	protected View rootView = null;
	protected DisplayMode navigator = null;
	protected LayoutCallbacks actionMenu = null;
	protected OverheadActionView overheadView = null;
	protected TileStateManager statusSource = null;
	protected FragmentHost host = null;
	/**
	 * Last tile state read from statusSource at animation start; stays GOOD when no source is set.
	 */
	protected TileState healthLevel = TileState.GOOD;
	protected boolean paused = false; 	// keeps track of fragment pausing and resuming
	protected boolean initialized = false;
	protected boolean animationFinished = true;
	protected boolean firstTransition = true;

	protected int position = -1;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			host = (FragmentHost)activity;
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(host != null)
		{
			// fragmentName and parentName must be assigned before this point to appear in the
			// message.
			host.showMessage(true, parentName, "Close_Fragment_" + fragmentName, "OverviewButton");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(layoutResId, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Can be overridden to do actions that do require the activity to be loaded
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		paused = false;

		if(host != null)
		{
			host.onResumeHost();
			host.setListType(pageKind);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * Can be overridden by derived classes
	 **/
	public void onPageKindSet(TileFragmentManager.FragmentType newType)
	{
	}

	public boolean isBackAllowed()
	{
		return false;
	}

	public void onTransitionStart()
	{}

	public void resetPageKind()
	{
		onPageKindSet(TileFragmentManager.FragmentType.NONE);
	}

	public void onResultReceived(Object o)
	{}

	public void onData(Object o)
	{}

	public void onRefresh()
	{}

	public void onMessage(String type, Object message){}


	@Override
	public Animator onCreateAnimator(int transit, boolean enter, final int nextAnim)
	{
		Animator animator = super.onCreateAnimator(transit, enter, nextAnim);

		Activity activity = getActivity();
		// When the framework supplies no animator, a non-zero nextAnim resource is loaded
		// directly; with no activity attached, nothing is loaded and null is returned.
		if((animator == null) && (nextAnim != 0) && (activity != null))
		{
			animator = AnimatorInflater.loadAnimator(activity, nextAnim);
		}

		if(animator != null)
		{
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					animationFinished = false;

					if(statusSource != null)
					{
						healthLevel = statusSource.getTileState(pageKind);
					}

					if(firstTransition)
					{
						updateOverheadView();
					}
					else
					{
						firstTransition = false;
					}

					onTransitionStart();
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					animationFinished = true;

					// Only when the fragment is still added
					if(isAdded())
					{
						// The isAdded check keeps the page-kind reset from running on a fragment
						// already removed when its animation ends.
						resetPageKind();
					}
				}
			});
		}

		return animator;
	}


	public TileFragmentManager.FragmentType getPageKind()
	{
		return pageKind;
	}

	public void setActionMenu(LayoutCallbacks theMenu)
	{
		actionMenu = theMenu;
	}

	public boolean hasActionMenu()
	{
		return actionMenu != null;
	}

	public void setStatusSource(TileStateManager source)
	{
		statusSource = source;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	protected void updateOverheadView()
	{
		if(overheadView != null)
		{
			// Status mapping: BAD and NORMAL pass through, and any other tile state shows GOOD.
			if(pageKind != TileFragmentManager.FragmentType.SETTINGS)
			{
				// update icon
				if(healthLevel == TileState.BAD)
				{
					overheadView.setStatus(OverheadActionView.Status.BAD, getActivity());
				}
				else if(healthLevel == TileState.NORMAL)
				{
					overheadView.setStatus(OverheadActionView.Status.NORMAL, getActivity());
				}
				else
				{
					overheadView.setStatus(OverheadActionView.Status.GOOD, getActivity());
				}
			}
		}
	}

	protected void showOverheadItem(int state)
	{
		if(overheadView != null)
		{
			// The status icon is refreshed from healthLevel before the given state is applied.
			updateOverheadView();
			overheadView.setState(state);
		}
	}
}
