/*
 * Adapts LocationPhotoItem entries for the shared result-list layout. The constructor picks the
 * first column's minimum width from onResultContext, and four sort methods reorder a caller's list
 * in place by address, subtitle, title or date. reset gives each item default colours, a header
 * size and a caption and then notifies the list, while update resets the primary and secondary
 * colour ranges. Icons come from StorageCleaner, keyed by the item uri. Every item is cast to
 * LocationPhotoItem, so other ItemData types throw ClassCastException.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleaner;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GpsListAdapter extends ResultListAdapter {
	
	public GpsListAdapter(Activity context, List<ItemData> items,
			View.OnClickListener clickListener,
			boolean onResultContext) {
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
		
		int width1;
		int width2;
		
		// Only the first width differs: a result context uses listitem_min_width1_2 and any other
		// uses listitem_min_width1_3, while the second width is listitem_min_width2_7 in both.
		if (onResultContext) {
			width1 = TelrodorApp.getAppContext().getResources()
					.getDimensionPixelOffset(R.dimen.listitem_min_width1_2);
			width2 = TelrodorApp.getAppContext().getResources()
					.getDimensionPixelOffset(R.dimen.listitem_min_width2_7);
			
			setColumnWidths(width1, width2, 0);
		}
		else {
			width1 = TelrodorApp.getAppContext().getResources()
					.getDimensionPixelOffset(R.dimen.listitem_min_width1_3);
			width2 = TelrodorApp.getAppContext().getResources()
					.getDimensionPixelOffset(R.dimen.listitem_min_width2_7);
			
			setColumnWidths(width1, width2, 0);
		}
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return super.getView(pos, convertView, parent);
	}

	/**
	 * Orders items in place by getAddress through the inherited compareStrings; nothing is copied
	 * or notified.
	 */
	public void sortByName(final boolean ascending, ArrayList<ItemData> items) {
		
		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareStrings(((LocationPhotoItem)item1).getAddress(), ((LocationPhotoItem)item2).getAddress(),
						ascending);
			}

		});
	}

	/**
	 * Follows the same in-place pattern, keyed on getSubtitle.
	 */
	public void sortBySubtitle(final boolean ascending, ArrayList<ItemData> items) {
		
		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareStrings(((LocationPhotoItem)item1).getSubtitle(), ((LocationPhotoItem)item2).getSubtitle(),
						ascending);
			}
		});
	}

	/**
	 * Keys on getTitle with a string comparison, not on a date value.
	 */
	public void sortByDate(final boolean ascending, ArrayList<ItemData> items) {

		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareStrings(((LocationPhotoItem)item1).getTitle(), ((LocationPhotoItem)item2).getTitle(),
						ascending);
			}
		});
	}

	/**
	 * Keys on getDate through compareLongsAsStrings, so this sort follows the date field.
	 */
	public void sortByCount(final boolean ascending, ArrayList<ItemData> items) {

		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				ItemData c1 = (ItemData) o1;
				ItemData c2 = (ItemData) o2;
				return compareItems(c1, c2);
			}

			public int compareItems(ItemData item1, ItemData item2) {
				return compareLongsAsStrings(((LocationPhotoItem)item1).getDate(), ((LocationPhotoItem)item2).getDate(),
						ascending);
			}
		});
	}
	
	@Override
	public void update(ArrayList<ItemData> items) {

		// Loops over a shallow copy, so the colour setters still reach the shared item objects.
		ArrayList<ItemData> tmpItems = new ArrayList<ItemData>();
		tmpItems.addAll(items);
		
		LocationPhotoItem currentGroup = null;
		for (ItemData item : tmpItems) {
			LocationPhotoItem photoItem = (LocationPhotoItem)item;
			
			if (currentGroup == null || !currentGroup.getAddress().equals(photoItem.getAddress())) {
				currentGroup = photoItem;
			}

			// Both ranges go back to blue/dark for every item; the adapter is not notified here.
			photoItem.setPrimaryRange(
					activity.getResources().getColor(R.color.FONTBLUE),
					activity.getResources().getColor(R.color.FONTDARK));
			
			photoItem.setSecondaryRange(
					activity.getResources().getColor(R.color.FONTBLUE),
					activity.getResources().getColor(R.color.FONTDARK));
		}
		
		tmpItems.clear();
	}

	@Override
	public Drawable loadDrawable(String uri) {

   		// The icon lookup is delegated to StorageCleaner by uri, while getDefaultIcon uses its
   		// file-type icon instead.
   		return StorageCleaner.getFileIcon(uri);
	}

	@Override
	public Drawable getDefaultIcon(String uri) {
		return StorageCleaner.getFileTypeIcon(uri);
	}

	@Override
	public void reset() {
		// Without an item list, nothing is restyled or notified.
		if (items != null) {
			int backColor = activity.getResources().getColor(
					R.color.FONTBLUE);
			int foreColor = activity.getResources().getColor(
					R.color.FONTDARK);
			
			int backColor2 = activity.getResources().getColor(
					R.color.BACKGROUNDLIGHT);
			int foreColor2 = activity.getResources().getColor(
					R.color.ITEMSELECTED);

            // The pixel size is read as an int and widened to float for setScale.
            float headSize = activity.getResources().getDimensionPixelSize(
                    R.dimen.font_listitem_header_large);
			
			// Every item gets the same gpslist_header3 caption.
			String contentHeader = activity.getResources().getString(
					R.string.gpslist_header3);
			
			ArrayList<ItemData> tmpItems = new ArrayList<ItemData>();
			tmpItems.addAll(items);
			
			for (ItemData item : tmpItems) {
				
				item.setRows(backColor2);
				item.setColumns(foreColor2);

				((LocationPhotoItem)item).setPrimaryRange(backColor, foreColor);
				((LocationPhotoItem)item).setSecondaryRange(backColor, foreColor);
                ((LocationPhotoItem)item).setScale(headSize);
				((LocationPhotoItem)item).setPrimaryText(contentHeader);
			}
			
			tmpItems.clear();
			// Notifies once, after all items have been restyled.
			notifyDataSetChanged();
		}
	}

}
