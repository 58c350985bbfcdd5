/*
 * Shows the WhatsApp list kept by a StorageCleanController as a sortable, checkable list, and lets
 * the user clean the checked entries or open one in the media viewer. The controller is injected
 * through setStatusSource and holds the shared state: the items, the sort order, the scroll
 * position to restore, and a pending single-file request set while the media viewer is open. On
 * each refresh, shouldRefresh loads the controller's items into the adapter, and loadList then
 * checks that pending request. A clean goes through isCleanMode. When every item is checked, a
 * confirmation popup built in onCreateView must be accepted before the clean starts. Progress and
 * final counts come back through onResultReceived and onData.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhatsAppListFragment extends SortableListFragment {
	/**
	 * Stays null until setStatusSource is called; most methods do nothing or return false while it
	 * is null.
	 */
	protected StorageCleanController cleaner = null;
	private PopupManager cleanPopup = null;
	/**
	 * Set once a media-viewer clean request has been handled; while true, updateOverheadView skips
	 * the inherited refresh.
	 */
	private boolean mediaViewerShown = false;
	
	public WhatsAppListFragment() {
        // These identifiers also form the labels passed to BaseActivity.trackEvent throughout the
        // class.
        pageKind = TileFragmentManager.FragmentType.WHATSAPPLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "WhatsAppList";
        parentName = "StorageCleaner";
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	setNoResultText(R.string.whatsapplist_no_founds);
    	Activity act = getActivity();

        // Without an activity no popup is created, so showWarningPopup and onDestroy do nothing.
        if (act != null) {
            // make sure to create the deletion popup
	    	cleanPopup = new PopupManager(act, R.id.relLayout_popup_container,
	    			R.layout.popup_deletedownloads_dialog, callbackForwarder,
	    			new ArrayList<PopupManager.PopupPart>(Arrays.asList(
	    					PopupManager.PopupPart.POPUP_HEADERLEFT,
	    					PopupManager.PopupPart.POPUP_HEADERMIDDLE,
	    					PopupManager.PopupPart.POPUP_HEADERRIGHT,
	    					PopupManager.PopupPart.POPUP_CONTENTTOP,
	    					PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
	    					PopupManager.PopupPart.POPUP_CONTENTBOTTOM1))
	    		);
	    	
        	cleanPopup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_popup_header);
        	
        	View view = cleanPopup.getView();
        	if (view != null) {
        		ButtonView delDownloadActionButton = (ButtonView)view.findViewById(R.id.buttonview_popup_deldownloadsbutton);
            	if (delDownloadActionButton != null) {
            	   			       
            		// Confirms a clean-all: every item's visible flag is set as the clean mark,
            		// and the clean starts with the flag true. The direct path in isCleanMode
            		// passes false instead.
            		delDownloadActionButton.setClickListener(new ButtonClickListener() {
            			@Override
            			public void onClick() {      			
            				BaseActivity.trackEvent(true, parentName, "Start_Cleaning_WhatsApp", fragmentName + "_PopUpButton");                 	
                   			showWarningPopup(false);
                   			
                   			for (ItemData item : items) {
                   				item.setVisible(true);
                   			}
                   			healthLevel = TileContainerFragment.TileState.NORMAL;
                   			showOverheadItem(2);
                   			cleaner.startClean(StorageCleanController.ListType.WHATSAPPLIST, true, "");
            			}
                    });
            	}
            	
            	ButtonView cancelDownloadButton = (ButtonView)view.findViewById(R.id.buttonview_canceldownloads_btn);
            	if (cancelDownloadButton != null) {
            		cancelDownloadButton.setClickListener(new ButtonClickListener() {
            			@Override
            				public void onClick() {
            					BaseActivity.trackEvent(true, parentName, "Cancel_Clean_WhatsApp", fragmentName + "_PopUpButton");
        						// Clears the loading flag set by isCleanMode; otherwise its guard
        						// would block every later clean.
        						loading = false;
        						if (cleaner != null)
        							cleaner.deselectItems(StorageCleanController.ListType.WHATSAPPLIST);
        						showWarningPopup(false);
            			}
                    });
            	}
        	}
        }
        return rootView;
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Releases the list selection held in the controller so a paused screen leaves no pending
    	// clean.
    	if (cleaner != null)
			cleaner.deselectItems(StorageCleanController.ListType.WHATSAPPLIST);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (cleanPopup != null)
    		cleanPopup.setShown(false);
    }
    
	@Override
	public void onPageKindSet(TileFragmentManager.FragmentType newFragmentType) {
		// Before the entry animation finishes, neither the health state nor the inherited handling
		// is updated.
		if (cleaner == null || !animationFinished)
			return;

		// Converts free storage into used percent, for example 25 free gives 75 used, which falls
		// in the NORMAL band (over 70, up to 90).
		long percent = 100 - cleaner.getStorageFree();
		if (percent <= 70)
			healthLevel = TileContainerFragment.TileState.GOOD;
		else if (percent <= 90)
			healthLevel = TileContainerFragment.TileState.NORMAL;
		else
			healthLevel = TileContainerFragment.TileState.BAD;

		if (host != null && statusSource != null) {
			// The same health state is pushed to all eight storage list types and the storage
			// cleaner tile, so they always show one level.
			statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
			statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
			statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
		}

		super.onPageKindSet(newFragmentType);
	}
	
	@Override
	public boolean isBackAllowed() {
		// Leaving is blocked while the list is unloaded or being cleaned; when allowed, the footer
		// button is refreshed first.
		if (cleaner != null && 
			cleaner.isLoaded(StorageCleanController.ListType.WHATSAPPLIST) &&
			!cleaner.isCleaningList(StorageCleanController.ListType.WHATSAPPLIST)) {
			onDataChanged();
			return true;
		}
		return false;
	}
	
	@Override
	public void onResultReceived(Object result) {
		// The result must be a ProgressUpdate or null; any other type fails the cast.
		StorageCleanController.ProgressUpdate update = (StorageCleanController.ProgressUpdate)result;
		if (update != null && overheadView != null) 
			overheadView.setProgress(update.getPercent());
	}
	
	@Override
	public void onData(Object data) {
		String status = "";
		StorageCleanController.CleanResult result = (StorageCleanController.CleanResult)data;
		if (result != null) {
			// Worked example: 8 removed and 2 failed give a total of 10, so the status text is
			// formatted with "8" and "10". With a null result, an empty status is still passed to
			// updateResults.
			int total = result.getRemovedCount() + result.getFailedCount();
			status = String.format(getResources().getString(R.string.overhead_result7), 
				Integer.toString(result.getRemovedCount()), Integer.toString(total));
			result.setStatusText(status);
		}
		updateResults(status, "", 0, 0);
	}
	
	@Override
	protected void updateOverheadView() {
		if (!mediaViewerShown)
			super.updateOverheadView();
	}
	
	@Override
	public void onMessage(String callerID, Object extra) {
		super.onMessage(callerID,extra);
		// The extra value is matched literally against the popup item ID; any other popup item is
		// left to the superclass.
		if (callerID.equals("ClickPopUpItem")) {
			// close button of the warning popup
			if (extra.equals("2130903114_2131624222")) {
				loading = false;
				if (cleaner != null)
					cleaner.deselectItems(StorageCleanController.ListType.WHATSAPPLIST);
				showWarningPopup(false);			
				BaseActivity.trackEvent(true, parentName, "Close_WHATSAPP_PopUp", "XPopUpButton");
			}
		}
	}
	
	@Override
	public void setupRefreshButton() {
		// The overhead view is configured before the inherited setup so it already has its title,
		// three messages and listeners.
		overheadView = (OverheadActionView)rootView.findViewById(R.id.overHeadAction_state);
		if (overheadView != null) {
			overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));
			overheadView.setMessages(
				rootView.getResources().getString(R.string.overhead_state4),
				rootView.getResources().getString(R.string.overhead_state5),
				rootView.getResources().getString(R.string.overhead_state6));
			overheadView.setStatusListener(host);
			overheadView.setEventListener(callbackForwarder);
			overheadView.setState(1);
		}
		super.setupRefreshButton();
	}

    @Override
    public boolean isRefreshable() {
    	if (cleaner == null) return false;
    	// The selection is cleared even when the controller refuses the request.
    	clearSelection();
    	// The controller decides whether a reload starts. Only then are the tiles refreshed,
    	// progress item 1 shown and the selected count reset.
    	if (cleaner.requestList(StorageCleanController.ListType.WHATSAPPLIST)) {
			if (statusSource != null) {
				statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
				statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
				statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
			}	
			showOverheadItem(1);
			selectedCount = 0;
			updateVisibility(true);
    		return true;
    	}
    	return false;
    }
    
    @Override
    public boolean isCleanMode() {
    	// These flags guard against re-entry: a clean cannot start while a load, refresh or clean
    	// is in progress.
    	if (loading || refreshing || cleaning) 
    		return false;
    	
    	// Loading stays true after a successful start. It is cleared only on the failure path
    	// below or by the popup's cancel and close handlers.
    	loading = true;
    	showWarningPopup(false);
    	if (cleaner == null || items == null || items.size() <= 0 || 
    		selectedCount <= 0 || !cleaner.selectItems(StorageCleanController.ListType.WHATSAPPLIST)) {
			loading = false;
    		return false;
    	}
    	
    	// Selecting every item asks for confirmation first, and the popup's clean button starts
    	// the clean. With fewer items selected, the clean starts at once.
    	if (selectedCount == items.size())
    		showWarningPopup(true);
		else {
			healthLevel = TileContainerFragment.TileState.NORMAL;
    		showOverheadItem(2);
			cleaner.startClean(StorageCleanController.ListType.WHATSAPPLIST, false, "");
		}
		return true;
    }

	// list item click listener
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// open media viewer, set user data to selected file data
			BaseActivity.trackEvent(true, parentName, "Open_Details_From_" + fragmentName, "Button");	
			// The row view's tag holds its list position; a missing tag or out-of-range position
			// is ignored.
			Integer pos = (Integer)view.getTag();
			if (pos == null || cleaner == null || items == null) 
				return;
			// open the media viewer for the clicked item
			if (pos >= 0 && pos < items.size()) {
				WasteItem item = (WasteItem)items.get(pos);
				// The item, the first visible row and the position are left in the controller.
				// After the viewer closes, loadList restores the scroll and openMediaViewer resets
				// the count.
				cleaner.setUserData(item);
				cleaner.setPendingCode(getFirstVisiblePosition());
				if (actionMenu != null) {
					cleaner.setCleanedCount(pos);
					if (host != null) {
						host.setOverlay(OverheadActionView.Status.NOTHING);
						firstTransition = false;
					}
					// Without an action menu the data is stored, but no page change happens.
					actionMenu.onTypeChanged(pageKind, TileFragmentManager.FragmentType.MEDIAVIEWER);
				}
			}
		}
	};

	@Override
	public void onListItemClick(View v, int pos){
		if (adapter != null) {
			// Adapter positions are one less than the clicked position; a click toggles the item's
			// visible flag, which serves as its checked state.
			ItemData item = (ItemData)adapter.getItem(pos-1);
			if (item != null) {
				((ResultListAdapter)adapter).setItemChecked(pos-1, v, !item.getVisible());
				updateSelectedCount(false, false);
			}
		}
	}

	// sets the storage clean controller
	public void setStatusSource(StorageCleanController cleaner) {
		this.cleaner = cleaner;
	}

	
	@Override
	protected boolean shouldRefresh() {
		boolean refreshable = true;
		// No null check guards the controller here. When the list is not ready, nothing is
		// reloaded and false is returned, but the footer is updated either way.
		if (cleaner.isLoaded(StorageCleanController.ListType.WHATSAPPLIST) &&
			!cleaner.isCleaningList(StorageCleanController.ListType.WHATSAPPLIST)) {
			loadList();
		} else 
			refreshable = false;
		onDataChanged();
		return refreshable;
	}
	
	@Override
	protected void onDataChanged() {
		ButtonView actionButton = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
		if (actionButton == null || adapter == null) {
			setupFooterButtons();
			return;
		}

		// An empty list shows the no-result text and the default footer instead of a clean label.
		if (adapter.getCount() == 0) {
			setNoResultVisible(true);
			setupFooterButtons();
			return;
		}  
		
		// Worked example: with 5 rows, 0 checked gives the default footer and 5 uses cleanall3
		// with "5". 1 uses cleanall1, and 3 uses cleanall2 with "3".
		if (selectedCount == 0)
			setupFooterButtons();
		else if (selectedCount == adapter.getCount()) {
			actionButton.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
	    	actionButton.setDetailText(String.format(
	    		rootView.getResources().getString(R.string.largefilelist_cleanall3),
	    		Integer.toString(selectedCount)));
		}
		else if (selectedCount == 1) {
			actionButton.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
			actionButton.setDetailText(rootView.getResources().getString(R.string.largefilelist_cleanall1));
		}
		else { 
			actionButton.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
	    	actionButton.setDetailText(String.format(
	    		rootView.getResources().getString(R.string.largefilelist_cleanall2),
	    		Integer.toString(selectedCount)));
		}
	}
	
	private void loadList() {
		if (cleaner != null) {
			items = cleaner.getItems(StorageCleanController.ListType.WHATSAPPLIST);
			if (items != null) {
				Activity act = getActivity();
				if (act != null && items.size() > 0) {
					// The adapter, sort header and selection count are set up only on the first
					// load; later loads reuse them.
					if (adapter == null) {
						selectedCount = items.size();
						for (ItemData item : items) {
							if (item.getVisible())
								item.setVisible(false);
						}
						// The adapter gets its own copy of the list, while later loads replace its
						// contents through setItems.
						ArrayList<ItemData> array = new ArrayList<ItemData>(items);
						adapter = new AndroidStorageCleanerAdapter(act, array, itemClickListener);
						applySort();
						// The order of these seven labels must match the indices used by
						// sortModeToIndex and setSortMode.
						List<String> sortValues = new ArrayList<String>();
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue19));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue20));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue21));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue22));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue23));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue24));
				        sortValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue35));
				        addSortHeader(R.layout.listview_sortheader, sortValues, 
				        	sortModeToIndex(cleaner.getSortOrder(StorageCleanController.ListType.WHATSAPPLIST)), sortSelectionListener);
				        setListAdapter(adapter);
					}
					
					// Runs on every load so freshly fetched items follow the stored sort order
					// before they reach the adapter.
					applySort();
					adapter.reset();
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
					setHeaderVisible(true);
		        	// Restores the scroll position saved when a row was opened in the media
		        	// viewer.
		        	scrollToPosition(cleaner.consumePendingCode());
				}
				// Runs even when the list is empty, so a pending media-viewer request is still
				// processed.
				openMediaViewer();
			}
		}
	}

	// sort mode listener
	public AdapterView.OnItemSelectedListener sortSelectionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Reuses the cleaning flag as a guard so the sort cannot overlap a load, refresh or
			// clean.
			if (cleaning || loading || refreshing) return;
			cleaning = true;
			// Lists with fewer than two rows are not re-sorted. While loadOnStart is set, the
			// first selection only clears that flag, so the stored order is not overwritten.
			if (adapter != null && adapter.getCount() > 1 &&
				!loadOnStart) {
				BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");	
				setSortMode(i);
				applySort();
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			} else if (loadOnStart)
				loadOnStart = false;
			cleaning = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private int sortModeToIndex(SortOrder order) {
		// NAMEUP and any order not listed below map to index 0.
		int index = 0;
		switch(order) {
			case NAMEDOWN:
				index = 1;
				break;
			case FILESIZEUP:
				index = 2;
				break;
			case FILESIZEDOWN:
				index = 3;
				break;
			case DATEUP:
				index = 4;
				break;
			case DATEDOWN:
				index = 5;
				break;
			case MEDIA:
				index = 6;
				break;
		}
		return index;
	}

	private void setSortMode(int i) {
		// store the selected sort order
		if (cleaner == null) return;
		// Inverse of sortModeToIndex; indices outside 0 to 6 leave the stored order unchanged.
		switch(i) {
			case 0:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.NAMEUP);
				break;
			case 1:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.NAMEDOWN);
				break;
			case 2:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.FILESIZEUP);
				break;
			case 3:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.FILESIZEDOWN);
				break;
			case 4:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.DATEUP);
				break;
			case 5:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.DATEDOWN);
				break;
			case 6:
				cleaner.setSortOrder(StorageCleanController.ListType.WHATSAPPLIST, SortOrder.MEDIA);
				break;
			default:
				break;
		}
	}

	private void applySort() {
		if (cleaner == null || this.adapter == null) return;
		// The adapter sorts the shared items list in place, and that list is then handed back to
		// it.
		AndroidStorageCleanerAdapter adapter = (AndroidStorageCleanerAdapter)this.adapter;
		switch(cleaner.getSortOrder(StorageCleanController.ListType.WHATSAPPLIST)) {
			case NAMEUP:
				adapter.sortItems(true, items);
				break;
			case NAMEDOWN:
				adapter.sortItems(false, items);
				break;
			case FILESIZEUP:
				adapter.sortBySize(true, items);
				break;
			case FILESIZEDOWN:
				adapter.sortBySize(false, items);
				break;
			case DATEUP:
				adapter.sortByName(true, items);
				break;
			case DATEDOWN:
				adapter.sortByName(false, items);
				break;
			case MEDIA:
				adapter.sortByLocation(true, items);
				break;
			default:
				break;
		}
		adapter.setItems(items);
	}
	
	private void showWarningPopup(boolean show) {
    	if (cleanPopup != null) {
    		// The content text is reset on every call, including hides, so the popup always shows
    		// the WhatsApp warning.
    		cleanPopup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.warning_whatsapppopup_content);
    		cleanPopup.setShown(show);
    	}
	}
	
	// clean the single file requested from the media viewer, if any
	private void openMediaViewer() {
		if (cleaner == null) return;
		// Clears the position stored by the row click listener.
		if (cleaner.getCleanedCount() > 0)
			cleaner.setCleanedCount(0);
		// The controller's busy flag marks a pending single-file clean from the media viewer;
		// without it, nothing else happens.
		if (!cleaner.isBusy()) return;
		mediaViewerShown = true;
		WasteItem item = (WasteItem)cleaner.getUserData();
		if (item != null) { 
			// Only the requested item is marked, and selectedCount is set to 1 so isCleanMode sees
			// exactly one selection. In a one-item list, that selection equals the list size, so
			// the warning popup appears instead of a direct clean.
			selectedCount = 1;
			for (ItemData data : items) {
				data.setVisible(false);
			}
			item.setVisible(true);
			isCleanMode();
			// The request is cleared after isCleanMode so it is not processed again on the next
			// load.
			cleaner.setBusy(false);
			BaseActivity.trackEvent(true, parentName, "Clean_MediaViewerFile_" + fragmentName, null);	
		}
	}
}
