/*
 * Adapts PrivacyGroup call-list entries for display in the shared result-list layout. The
 * constructor fixes the row layout and column widths. sortByName and sortByEntryCount reorder a
 * caller-supplied list in place. reset gives every item default colours and captions and then
 * notifies the list, while update recolours the secondary range and flags the group with the
 * highest count in the warning colour. Every item handed in is cast to PrivacyGroup, so any other
 * ItemData subtype makes those casts throw ClassCastException.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallListAdapter extends ResultListAdapter {

	public CallListAdapter(Activity context, List<ItemData> items) {
		// The header and description arrays each hold two view IDs and a 0 in the third slot,
		// matching the 0 passed as the third width to setColumnWidths below.
		super(context, new ItemViewConfig(
				R.layout.listitem_mainlist, 
				R.id.relLayout_listitem,
				R.id.imageView_listitem_image, 
				R.id.textView_listitem_name, 
				new Integer[] { 
					R.id.textView_listitem_contentheader1, 
					R.id.textView_listitem_contentheader2, 
					0 }, 
				new Integer[] { 
					R.id.textView_listitem_contentdescription1, 
					R.id.textView_listitem_contentdescription2, 
					0 }, 
				null, 
				-1, 
				-1, 
				-1, 
				-1), items, null);
		// Minimum column widths come from dimension resources and are read through the application
		// context rather than the passed activity.
		int width1 = TelrodorApp.getAppContext().getResources()
				.getDimensionPixelOffset(R.dimen.listitem_min_width1_3);
		int width2 = TelrodorApp.getAppContext().getResources()
				.getDimensionPixelOffset(R.dimen.listitem_min_width2_2);
		setColumnWidths(width1, width2, 0);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return super.getView(pos, convertView, parent);
	}
	
	/**
	 * Sorts the given list in place by getNumber and does not notify the adapter.
	 */
	public void sortByName(final boolean ascending, ArrayList<ItemData> items) {
		
		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareStrings(((PrivacyGroup)item1).getNumber(), ((PrivacyGroup)item2).getNumber(),
						ascending);
			}
		});
	}

	/**
	 * Orders items in place by getCount through the inherited compareValues; like sortByName, it
	 * neither copies the list nor notifies the adapter.
	 */
	public void sortByEntryCount(final boolean ascending, ArrayList<ItemData> items) {

		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareValues(((PrivacyGroup)item1).getCount(), ((PrivacyGroup)item2).getCount(),
						ascending);
			}
		});
	}

	@Override
	public void update(ArrayList<ItemData> items) {

		// Loops over a shallow copy; the item objects themselves are shared, so the colour changes
		// land on the originals.
		ArrayList<ItemData> tmpItems = new ArrayList<ItemData>();
		tmpItems.addAll(items);
		
		PrivacyGroup top = null;
		for (ItemData item : tmpItems) {
			PrivacyGroup group = (PrivacyGroup)item;
			
			// Strict less-than keeps the first group seen on ties: with counts 4, 7, 7 the first 7
			// becomes the top.
			if (top == null || top.getCount() < group.getCount()) {
				top = group;
			}

			// Every group first gets the normal blue/dark secondary range, and the top one is
			// overwritten after the loop.
			group.setSecondaryRange(activity.getResources().getColor(
					R.color.FONTBLUE), activity.getResources().getColor(
					R.color.FONTDARK));
		}
		
		// An empty list leaves top null, so nothing is highlighted; update itself never notifies
		// the adapter, so callers must.
		if (top != null) {
			top.setSecondaryRange(activity.getResources().getColor(
					R.color.FONTWARNING), activity.getResources().getColor(
					R.color.FONTWARNING));
		}
		
		tmpItems.clear();
	}

	@Override
	public Drawable loadDrawable(String uri) {
		
   		// Falls back to the generic contact icon when no thumbnail is found for the uri.
   		Drawable retVal = PrivacyCleaner.loadThumbnail(
   				activity, uri);
		if (retVal == null) {
			retVal = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_contact);
		}
		
		return retVal;
	}

	@Override
	public Drawable getDefaultIcon(String uri) {
		return ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_contact); 
	}
	
	@Override
	public void reset() {

		// Does nothing, not even notify, while the adapter has no item list.
		if (items != null) {
			// Colours and strings are looked up once and reused for every item.
			int backColor = activity.getResources().getColor(
					R.color.FONTBLUE);
			int foreColor = activity.getResources().getColor(
					R.color.FONTDARK);
			
			int backColor2 = activity.getResources().getColor(
					R.color.BACKGROUNDLIGHT);
			int foreColor2 = activity.getResources().getColor(
					R.color.ITEMSELECTED);

			String menuCaption = activity.getResources().getString(
					R.string.calllist_header3);

			String contentHeader = activity.getResources().getString(
					R.string.calllist_header2);

			ArrayList<ItemData> tmpItems = new ArrayList<ItemData>();
			tmpItems.addAll(items);
			
			for (ItemData item : tmpItems) {
				
				item.setRows(backColor2);
				item.setColumns(foreColor2);

				((PrivacyGroup)item).setSecondaryRange(backColor, foreColor);
				((PrivacyGroup)item).setPrimaryRange(backColor, foreColor);
				((PrivacyGroup)item).setSubtitle(contentHeader);
				((PrivacyGroup)item).setPrimaryText( menuCaption);
			}
			
			tmpItems.clear();
			// Unlike update, reset notifies the list itself once every item has been restyled.
			notifyDataSetChanged();
		}
	}
	
}
