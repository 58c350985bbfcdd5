/*
 * Shared base for full-screen list pages. It wires the header refresh button, the footer action
 * button and the ListView item-click hook, and it keeps the flags that decide whether a refresh
 * click is accepted. Subclasses change behaviour by overriding isRefreshable, isCleanMode,
 * onListItemClick and onMessage; messages reach onMessage through the CallbackForwarder. Item
 * selection lives in each ItemData's visible flag, which clearSelection resets. Most view helpers
 * dereference rootView without a null check, so rootView must be set before they are called.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nero.tuneitup.R;

import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;

import java.util.ArrayList;

public class BaseListFragment extends BaseFragment {
	/**
	 * Routes messages from the EventDispatcher mechanism into this fragment's onMessage, where
	 * subclasses handle them.
	 */
	protected final CallbackForwarder callbackForwarder = new CallbackForwarder();
	
	protected ArrayList<ItemData> items = new ArrayList<ItemData>();
	protected ItemAdapter adapter = null;


	protected int selectedCount = 0;
	/**
	 * Set by a refresh click and cleared by SortableListFragment.updateVisibility(false); while it
	 * is true, further refresh clicks are ignored.
	 */
	protected boolean refreshing = true;
	protected boolean loading = false;
	protected boolean cleaning = false;
	protected boolean paused2 = false;
	/**
	 * Another gate on refresh clicks, cleared together with refreshing when a subclass leaves the
	 * loading state.
	 */
	protected boolean footerBusy = false;
	
	private ImageView refreshButton = null;
	
	public BaseListFragment() {
		// Every list page is shown full screen.
		navigator = BaseFragment.DisplayMode.FULLSCREEN;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The buttons are wired after the superclass call, and the flags are reset afterwards, so
		// a recreated view starts with no refresh, load or clean in progress.
		setupRefreshButton();

		selectedCount = 0;
		refreshing = false;
		loading = false;
		cleaning = false;

		setupActionButton();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loading && animationFinished) {
			// A page that is still loading when resumed is closed again
			Activity a = getActivity();
			if (a != null) {
				a.onBackPressed();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (overheadView != null) {
			overheadView.stopAnimations();
		}

		if (adapter != null) {
			// On pause, the adapter's rows are dropped for every page kind except the privacy and
			// storage cleaner lists, which keep theirs.
			if (pageKind != TileFragmentManager.FragmentType.PRIVACYCLEANERLIST &&
				pageKind != TileFragmentManager.FragmentType.STORAGECLEANERLIST) {
				adapter.clearItems();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void setupRefreshButton() {
		refreshButton = (ImageView) rootView.findViewById(R.id.imageView_actionbar_refresh);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click counts only when nothing is refreshing, loading, cleaning or busy in
					// the footer. It then sets refreshing, which blocks further clicks until
					// updateVisibility(false) clears it.
					if (refreshing == false &&
							loading == false &&
							cleaning == false &&
							footerBusy == false) {
						refreshing = true;
                        if (overheadView != null) {
                            overheadView.resetResultTexts();
                        }
                        // isRefreshable is false here, so only subclasses that override it record
                        // the refresh event.
                        if (isRefreshable()) {
                            BaseActivity.trackEvent(true, parentName, "Refresh_DetailFragment_" + fragmentName, fragmentName + "_Button");
                        }
					}
				}
			});
		}
	}

	public void setupActionButton() {
		final ButtonView button = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);
		if (button != null) {
			button.setClickListener(new ButtonClickListener() {
				@Override
				public void onClick() {
					// In clean mode the click is only tracked here.
					if (isCleanMode() == true) {
						BaseActivity.trackEvent(true, parentName, "Clean_" + fragmentName, fragmentName + "_FooterButton");
					} else {
						// Outside clean mode, the footer button closes the page only when its
						// second text is the localized next-button string (shown upper-cased).
						if (button.getText().equalsIgnoreCase(getResources().getString(R.string.button_next_text))) {
							BaseActivity.trackEvent(true, parentName, "Close_Fragment_" + fragmentName, fragmentName + "_FooterButton");
							Activity a = getActivity();
							if (a != null) {
								a.onBackPressed();
							}
						}
					}
				}
			});
		}
	}
	
   /**
    * Default hook: not refreshable. Subclasses override it to have refresh clicks tracked.
    */
   public boolean isRefreshable() {
		return false;
	}

	/**
	 * Default hook: not in clean mode, so the footer button acts as a close button when it shows
	 * the next text.
	 */
	public boolean isCleanMode() {
		return false;
	}

	/**
	 * Called from the item listener that setListAdapter installs. position is the raw ListView
	 * position, which counts any header views added with addHeaderView.
	 */
	public void onListItemClick(View view, int position) {
		
	}

	public void onListItemSelected(View view, int position) {
		
	}

	@Override
	public void onMessage(String message, Object data) {

	}

	/**
	 * Sets the adapter on the ListView only; the adapter field keeps its value, so onPause and
	 * scrollToPosition see only what subclasses assign to it.
	 */
	protected void setListAdapter(ItemAdapter adapter) {
		ListView lv = (ListView) rootView.findViewById(R.id.listView_content);
		if (lv != null) {
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick(view, position);
				}
			});
		}
	}
	
	/**
	 * Puts the next-button string on the footer, which is the text the action button listener
	 * compares against, ignoring case, to close the page.
	 */
	protected void setupFooterButtons() {
		ButtonView buttonView = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);
		if (buttonView != null) {
			buttonView.setText(rootView.getResources().getString(R.string.button_next_text));
			buttonView.setDetailText(rootView.getResources().getString(R.string.button_next_detail_text));
		}
	}

	/**
	 * Selection is stored in each item's visible flag, so this marks every item unselected;
	 * ResultListAdapter then paints those rows with getRows.
	 */
	protected void clearSelection() {
		for (ItemData item : items) {
			item.setVisible(false);
		}
	}

    protected int getFirstVisiblePosition() {
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.listView_content);
            if (listView != null) {
                return listView.getFirstVisiblePosition();
            }
        }

        // -1 means there is no root view or list to ask.
        return -1;
    }

    protected void scrollToPosition(final int position) {
        if (rootView != null) {
            final ListView listView = (ListView) rootView.findViewById(R.id.listView_content);
            // Positions from 0 to getCount() inclusive are accepted, so with 10 items 0 through 10
            // pass and 11 is dropped. The selection is applied 250 ms later.
            if (listView != null && adapter != null && position >= 0 && position <= adapter.getCount()) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(position);
                    }
                }, 250);
            }
        }
    }
	public class CallbackForwarder extends EventDispatcher {
		@Override
		public void onMessage(String message, Object data) {
			BaseListFragment.this.onMessage(message, data);
		}
	}
}
