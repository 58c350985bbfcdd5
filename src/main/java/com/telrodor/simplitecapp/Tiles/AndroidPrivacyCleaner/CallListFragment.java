/*
 * Shows the call-list results of a privacy scan and lets the user select entries and start a
 * clean. A CleanerController, injected through setController, supplies the scanned items, the
 * stored sort order and the scan and clean state; most entry points do nothing while it is null.
 * loadList builds a CallListAdapter and a sort header on first use, and on every call re-sorts,
 * restyles and refreshes the rows. The sort spinner, the refresh and clean callbacks and
 * onDataChanged keep the footer button and overhead view in step with the controller, while the
 * cleaning, loading and refreshing flags stop sort, scan and clean from overlapping.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.List;

public class CallListFragment extends SortableListFragment {

	/**
	 * Object of the Controller.
	 */
    protected CleanerController  controller = null;

    /**
     * Runs when the sort header spinner changes; the cleaning flag doubles as a re-entrancy guard
     * so a sort cannot overlap a load, refresh or clean.
     */
    public AdapterView.OnItemSelectedListener sortListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (!cleaning && !loading && !refreshing) {
                cleaning = true;

                // Sorting is skipped for fewer than two rows; while loadOnStart is set, the first
                // callback only clears it and leaves the order as it is.
                if (adapter != null && adapter.getCount() > 1 && !loadOnStart)
                {
                    BaseActivity.trackEvent(true, parentName,
                            "Sort_DetailListItems_" + fragmentName, "Spinner");

                    // The chosen index is stored in the controller first, because
                    // applySortToAdapter reads the order back from there.
                    applySortIndex(position);
                    applySortToAdapter();

                    adapter.update(items);
                    adapter.notifyDataSetChanged();
                }
                else if (loadOnStart) {
                    loadOnStart = false;
                }

                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

	/**
	 * Fixes this page's fragment type, its layout and the names used in tracked events.
	 */
	public CallListFragment() {
        pageKind = TileFragmentManager.FragmentType.CALLLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "CallList";
        parentName= "PrivacyCleaner";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		setNoResultText(R.string.calllist_no_founds);

		return rootView;
	}

	@Override
	public void onPause() {			
		super.onPause();

		// Leaving the page drops the call-list category from the controller's selection.
		if (controller != null) controller.deselectCategory(CleanerController.CleanerCategory.CALLLIST);
	}

	@Override
	public void onPageKindSet(TileFragmentManager.FragmentType kind) {
		if (controller != null) {
			super.onPageKindSet(kind);
		}
	}

	@Override
	public boolean isBackAllowed() {
		// Back navigation is allowed only once a call-list scan exists and no clean is running;
		// onDataChanged then refreshes the footer before leaving.
		if (controller != null &&
				controller.isScanned(CleanerController.CleanerCategory.CALLLIST) &&
				!controller.isCleaning(CleanerController.CleanerCategory.CALLLIST)) {
			onDataChanged();
			return true;
		}
		
		return false;
	}

	@Override
	public void onResultReceived(Object messenger) {
		// The messenger is cast without a type check, so anything other than a CleanProgressEvent
		// throws ClassCastException, while null simply does nothing.
		CleanerController.CleanProgressEvent event = 
				(CleanerController.CleanProgressEvent)messenger;
		
	    if (event != null) {
	    	if (overheadView != null) {
	    		overheadView.setProgress(event.getPercent());
	    	}
	    }
	}

	@Override
	public void onData(Object messenger) {	
		String result = "";
		CleanerController.CleanerItemResult event = (CleanerController.CleanerItemResult)messenger;

		if (event != null) {
			// A single entry uses the singular string; any other count, 0 included, is formatted
			// into overhead_result5, so 12 inserts "12".
			if (event.getCount() == 1) {
				result = rootView.getResources().getString(
						R.string.overhead_result4);
			} 
			else {
				result = String.format(
						rootView.getResources().getString(
								R.string.overhead_result5), Integer
						.toString(event.getCount()));
			}
			
			// The label text is also written back into the event.
			event.setLabel(result);
		}

		// Also runs for a null event, in which case it passes an empty result string.
		updateResults(result, "", 0, 0);
	}

	@Override
	public void setupRefreshButton() {
		// The overhead view is configured before super.setupRefreshButton runs; if the layout
		// lacks it, the field stays null and the progress callbacks skip it.
		overheadView =
				(OverheadActionView) rootView
						.findViewById(R.id.overHeadAction_state);
		if (overheadView != null) {
			overheadView.setTitle(rootView.getResources().getString(
					R.string.overhead_action_type3));
			overheadView.setMessages(
					rootView.getResources().getString(
							R.string.overhead_state7),
					rootView.getResources().getString(
							R.string.overhead_state8),
					rootView.getResources().getString(
							R.string.overhead_state9));
			overheadView.setEventListener(callbackForwarder);
			overheadView.setStatusListener(host);
			overheadView.setState(1);
		}
		
		super.setupRefreshButton();
	}

    @Override
    public boolean isRefreshable() {
    	if (controller != null) {
        	// The selection is cleared before asking for a scan, even when the controller then
        	// refuses the request.
        	clearSelection();

            // If requestScan returns false, no scan starts and the method reports false without
            // touching the view state.
            if (controller.requestScan(CleanerController.CleanerCategory.CALLLIST)) {
                if (statusSource != null) {
                    statusSource.setTileState(TileFragmentManager.FragmentType.CALLLIST, healthLevel);
                }
                
        		showOverheadItem(1);
        		
        		// A new scan starts with nothing selected.
        		selectedCount = 0;
        		updateVisibility(true);

        		return true;
            }
    	}
    	
    	return false;
    }

	@Override
	public boolean isCleanMode() {
		// loading is reset only on the failure path; once a clean starts it stays true, so repeat
		// calls return false without reaching the controller.
		if (!loading && !refreshing && !cleaning) {
			loading = true;
			
			if (controller != null) {
				// A clean needs a non-empty list, at least one selection and the controller
				// accepting the category; selectCategory is called only when the first three hold.
				if (items != null && items.size() > 0 && selectedCount > 0
						&& controller.selectCategory(CleanerController.CleanerCategory.CALLLIST)) {
					healthLevel = TileContainerFragment.TileState.NORMAL;

					showOverheadItem(2);

					// With every row selected, all items are made visible and the clean runs with
					// the true flag; otherwise it runs with false.
					if (selectedCount == items.size()) {
						for (ItemData item : items) {
							item.setVisible(true);
						}
						
						controller.cleanCategory(CleanerController.CleanerCategory.CALLLIST,
								true, "");
					}
					else {
						controller.cleanCategory(CleanerController.CleanerCategory.CALLLIST,
								false, "");
					}

					return true;
				}
			}

			loading = false;
		}
		
		return false;
	}

	@Override
	public void onListItemClick(View v, int index) {
		if (adapter != null && index > 0) {
			// Adapter positions are one lower than list positions, because the sort header added
			// in loadList takes the first row; a tap on the header itself selects nothing.
			ItemData item = (ItemData) adapter.getItem(index - 1);
			if (item != null) {
				((ResultListAdapter) adapter).setItemChecked(index - 1,
						v, !item.getVisible());
				updateSelectedCount(false, false);
			}
		}
	}

	@Override
	protected boolean shouldRefresh() {
		boolean result = true;
		// Reloads the list only when a finished scan exists and no clean is running; either way
		// the footer is refreshed before returning.
		if (controller.isScanned(CleanerController.CleanerCategory.CALLLIST) &&
				!controller.isCleaning(CleanerController.CleanerCategory.CALLLIST)) {

			loadList();
			showOverheadItem(1);
		}
		else result = false;
		
    	onDataChanged();
		return result;
	}

	/**
	 * Sets the controller.
	 *
	 * @param   value  the new Controller object.
	 */
	public void setController(CleanerController value) {
		controller = value;
	}

	private void loadList() {
		if (controller != null) {			
			// items now refers to the list object returned by the controller, and later sorts
			// reorder that same object in place.
			items = controller.getSelectedItems(CleanerController.CleanerCategory.CALLLIST);
			if (items != null) {
				if (host != null) {
	                // Health state is updated only while a host is attached: NORMAL when anything
	                // was found, GOOD for an empty result.
	                if (items.size() > 0) {
	                    healthLevel = TileContainerFragment.TileState.NORMAL;
	                }
	                else {
	                	healthLevel = TileContainerFragment.TileState.GOOD;
	                }
	                
	                if (statusSource != null) {
	                    statusSource.setTileState(TileFragmentManager.FragmentType.CALLLIST, healthLevel);
	                }
	                
	                showOverheadItem(1);
				}


				
				Activity activity = getActivity();
				// With no activity or an empty list, the adapter and header are left as they were.
				if (activity != null && items.size() > 0) {
					// The adapter and sort header are built only once; later calls reuse them.
					if (adapter == null) {
						// All rows start counted as selected, and every item's visible flag is
						// cleared.
						selectedCount = items.size();
						for (ItemData item : items) {
							if (item.getVisible()) {
								item.setVisible(false);
							}
						}
						
						// The adapter receives its own copy of the list; applySortToAdapter later
						// hands it the sorted fragment list through setItems.
						ArrayList<ItemData> tmpItems = new ArrayList<ItemData>(
								items);
						
						adapter = new CallListAdapter(activity, tmpItems);
						applySortToAdapter();
						
				        // These six labels must stay in the order that sortOptionToIndex and
				        // applySortIndex use.
				        List<String> sortItems = new ArrayList<String>();
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue1));
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue2));
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue5));
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue6));
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue7));
						sortItems.add(rootView.getResources().getString(
								R.string.android_cleaner_popup_sortvalue8));

						// The spinner opens at the index that matches the order stored in the
						// controller.
						addSortHeader(R.layout.listview_sortheader, sortItems,
								sortOptionToIndex(controller.getSortOrder(CleanerController.CleanerCategory.CALLLIST)), sortListener);

						setListAdapter(adapter);
					}

					// Runs on every call so a reload keeps the stored order; reset then restyles
					// the rows and update recolours them before the list is notified.
					applySortToAdapter();
					adapter.reset();
					adapter.update(items);
					adapter.notifyDataSetChanged();
					
					setHeaderVisible(true);
				}              
			}
		}
	}
 
 	/**
	 * Sort option to index.
	 *
	 * @param   value  the value
	 * @return  the int
	 */
	private int sortOptionToIndex(SortOrder value) {
		
		// Inverse of applySortIndex: ENTRYCOUNTDOWN maps to 5, the sixth label, while NAMEUP and
		// any unlisted value map to 0.
		int result = 0;

		switch (value) {
		case NAMEDOWN:
			result = 1;
			break;
		case TELNUMBERUP:
			result = 2;
			break;
		case TELNUMBERDOWN:
			result = 3;
			break;
		case ENTRYCOUNTUP:
			result = 4;
			break;
		case ENTRYCOUNTDOWN:
			result = 5;
			break;
		case NAMEUP:
		default:
			break;
		}
		
		return result;
	}

	/**
	 * Apply sort index.
	 *
	 * @param   index  the index
	 */
	private void applySortIndex(int index) {
        if (controller != null) {
    		// Indices outside 0 to 5 leave the stored order unchanged.
    		switch (index) {
    		case 0:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.NAMEUP);
    			break;
    		case 1:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.NAMEDOWN);
    			break;
    		case 2:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.TELNUMBERUP);
    			break;
    		case 3:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.TELNUMBERDOWN);
    			break;
    		case 4:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.ENTRYCOUNTUP);
    			break;
    		case 5:
    			controller.setSortOrder(CleanerController.CleanerCategory.CALLLIST, SortOrder.ENTRYCOUNTDOWN);
    			break;
    		default:
    			break;
    		}
    	}
	}

	/**
	 * Apply sort to adapter.
	 */
	private void applySortToAdapter() {

		// Does nothing until loadList has created the adapter.
		if (controller == null || adapter == null) return;
		
		CallListAdapter callListAdapter = (CallListAdapter)adapter;
		
		// The name orders use the inherited sortItems, the TELNUMBER orders go to sortByName
		// (which compares getNumber), and the entry-count orders go to sortByEntryCount.
		switch (controller.getSortOrder(CleanerController.CleanerCategory.CALLLIST)) {
		case NAMEUP:
			callListAdapter.sortItems(true, items);
			break;
		case NAMEDOWN:
			callListAdapter.sortItems(false, items);
			break;
		case TELNUMBERUP:
			callListAdapter.sortByName(true, items);
			break;
		case TELNUMBERDOWN:
			callListAdapter.sortByName(false, items);
			break;
		case ENTRYCOUNTUP:
			callListAdapter.sortByEntryCount(true, items);
			break;
		case ENTRYCOUNTDOWN:
			callListAdapter.sortByEntryCount(false, items);
			break;
		default:
			break;
		}
		
		// The sorted fragment list replaces the adapter's items.
		callListAdapter.setItems(items);
	}

	@Override
	protected void onDataChanged() {

		// Footer text depends on the selection: no adapter, an empty list or no selection fall
		// back to the default footer buttons, while full, single and partial selections each get
		// their own detail string.
		ButtonView buttonView = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
		if (buttonView == null || adapter == null) {
			setupFooterButtons();
		}
		else if (adapter.getCount() == 0) {
			setNoResultVisible(true);

			setupFooterButtons();
		} 
		else if(selectedCount == 0) {
			setupFooterButtons();
		}
		else if (selectedCount == adapter.getCount()) {
			buttonView.setText(rootView.getResources().getString(
                    R.string.calllist_cleanall));
			buttonView.setDetailText(String.format(
					rootView.getResources().getString(
							R.string.calllist_cleanall3), Integer
							.toString(selectedCount)));
		}
		else if (selectedCount == 1) {
			buttonView.setText(rootView.getResources().getString(
                    R.string.calllist_cleanall));
			buttonView
					.setDetailText(rootView
							.getResources()
							.getString(R.string.calllist_cleanall1));
		}
		else {
			// A partial selection formats the count, so 3 of 5 selected gives calllist_cleanall2
			// with "3".
			buttonView.setText(rootView.getResources().getString(
                    R.string.calllist_cleanall));
			buttonView
					.setDetailText(String.format(
							rootView.getResources().getString(
									R.string.calllist_cleanall2), Integer
									.toString(selectedCount)));
		}
	}

}
