package com.telrodor.simplitecapp.Tiles.AndroidSystemBooster;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telrodor.com.app.AppUtils;
import telrodor.com.app.ItemData;
import telrodor.com.simplibooster.UsageStats2;

/**
 * List adapter for the process list. Every item must be a UsageStats2, because sorting and reset
 * cast without checking.
 */
public class ProcessListAdapter extends ResultListAdapter {

	/**
	 * With usage statistics the battery value sits in slot 0 and slot 2 holds the efficiency
	 * grade; without them the slots hold CPU, RAM and battery.
	 */
	private boolean usesUsageStats = false;

	public ProcessListAdapter(Activity context, List<ItemData> items) {
		super(context, new ItemViewConfig(
				R.layout.listitem_mainlist,
				R.id.relLayout_listitem,
				R.id.imageView_listitem_image,
				R.id.textView_listitem_name,
				new Integer[] {
					R.id.textView_listitem_contentheader1,
					R.id.textView_listitem_contentheader2,
					R.id.textView_listitem_contentheader3 },
				new Integer[] {
					R.id.textView_listitem_contentdescription1,
					R.id.textView_listitem_contentdescription2,
					R.id.textView_listitem_contentdescription3 },
				null,
				-1,
				-1,
				-1,
				-1), items, null);
		setColumnWidths(
				TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_2),
				TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_2),
				TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width3_2));
	}

	public void setUsesUsageStats(boolean usesUsageStats) {
		this.usesUsageStats = usesUsageStats;
	}

	/**
	 * Sorts the given list in place by the app label and does not notify the adapter.
	 */
	public void sortByName(final boolean ascending, ArrayList<ItemData> items) {
		Collections.sort(items, new Comparator<ItemData>() {
			@Override
			public int compare(ItemData item1, ItemData item2) {
				return compareStrings(((UsageStats2) item1).getLabel(), ((UsageStats2) item2).getLabel(), ascending);
			}
		});
	}

	/**
	 * Sorts the given list in place by the battery share (getCpuLoad).
	 */
	public void sortByBattery(final boolean ascending, ArrayList<ItemData> items) {
		Collections.sort(items, new Comparator<ItemData>() {
			@Override
			public int compare(ItemData item1, ItemData item2) {
				return compareFloats(((UsageStats2) item1).getCpuLoad(), ((UsageStats2) item2).getCpuLoad(), ascending);
			}
		});
	}

	/**
	 * Sorts the given list in place by the CPU share (getCpuPercent).
	 */
	public void sortByCpu(final boolean ascending, ArrayList<ItemData> items) {
		Collections.sort(items, new Comparator<ItemData>() {
			@Override
			public int compare(ItemData item1, ItemData item2) {
				return compareFloats(((UsageStats2) item1).getCpuPercent(), ((UsageStats2) item2).getCpuPercent(), ascending);
			}
		});
	}

	/**
	 * Sorts the given list in place by memory use.
	 */
	public void sortByRam(final boolean ascending, ArrayList<ItemData> items) {
		Collections.sort(items, new Comparator<ItemData>() {
			@Override
			public int compare(ItemData item1, ItemData item2) {
				return compareFloats(((UsageStats2) item1).getRam(), ((UsageStats2) item2).getRam(), ascending);
			}
		});
	}

	/**
	 * Sorts the given list in place by the efficiency value behind the grade (getPercentage).
	 */
	public void sortByEfficiency(final boolean ascending, ArrayList<ItemData> items) {
		Collections.sort(items, new Comparator<ItemData>() {
			@Override
			public int compare(ItemData item1, ItemData item2) {
				return compareFloats(((UsageStats2) item1).getPercentage(), ((UsageStats2) item2).getPercentage(), ascending);
			}
		});
	}

	@Override
	public Drawable loadDrawable(String packageName) {
		// The description holds the process or package name.
		return AppUtils.getAppIcon(activity, packageName);
	}

	@Override
	public void reset() {

		// Restores the row and value colours on every item, then redraws. Nothing happens while
		// items is null.
		if (items != null) {
			int foreColor = activity.getResources().getColor(R.color.FONTBLUE);
			int foreColor2 = activity.getResources().getColor(R.color.FONTDARK);

			int backColor = activity.getResources().getColor(R.color.BACKGROUNDLIGHT);
			int backColor2 = activity.getResources().getColor(R.color.ITEMSELECTED);

			ArrayList<ItemData> tmpItems = new ArrayList<ItemData>();
			tmpItems.addAll(items);

			for (ItemData item : tmpItems) {
				UsageStats2 process = (UsageStats2) item;

				item.setRows(backColor);
				item.setColumns(backColor2);

				process.setSlotValue(foreColor, foreColor2);
				if (usesUsageStats) {
					process.setGradeValue(foreColor, foreColor2);
				} else {
					process.setCpuValue(foreColor, foreColor2);
					process.setRamValue(foreColor, foreColor2);
				}
			}

			tmpItems.clear();
			notifyDataSetChanged();
		}
	}
}
