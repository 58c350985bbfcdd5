package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telrodor.com.app.ItemData;

/**
 * Array adapter over ItemData that keeps its own reference to the item list and offers sort
 * helpers to subclasses.
 */
public class ItemAdapter extends ArrayAdapter<ItemData> implements DrawableProvider
{
	protected final Activity activity;
	/**
	 * Width per list column. The ints start at 0, and AppListAdapter applies any value of 0 or
	 * more when it inflates a row.
	 */
	protected int[] columnWidths = new int[3];

	public ItemAdapter(Activity activity, int textViewResourceId, List<ItemData> items)
	{
		super(activity, textViewResourceId, items);
		this.activity = activity;
		// This is the same list object the ArrayAdapter was given, so changes made through items
		// change what the adapter shows.
		this.items = items;
	}

	/**
	 * Adds an item
	 * @param i The item to add
	 */
	@Override
	public void add(ItemData i)
	{
		addItem(i);
	}

	public void addItem(ItemData i)
	{
		super.add(i);
	}

	@Override
	public void addAll(Collection<? extends ItemData> items)
	{
		super.addAll(items);
	}

	/**
	 * Clear the adapter's list
	 */
	public void clearItems()
	{
		clear();
	}

	/**
	 * Sets the visible flag of the item at the given index.
	 * @param position The index
	 * @param isChecked new status
	 */
	public void setItemChecked(int position, boolean isChecked)
	{
		// Out-of-range positions are ignored, and views are not refreshed here.
		if((position >= 0) && (getCount() > position))
		{
			items.get(position).setVisible(isChecked);
		}
	}

	/**
	 * Sorts the list passed in, in place, by summary. The adapter is not notified.
	 */
	public void sortItems(final boolean ascending, ArrayList<ItemData> items)
	{
		// Sorts by the items' summary values
		Comparator<ItemData> c = (new Comparator<ItemData>()
		{
			@Override
			public int compare(ItemData i1, ItemData i2)
			{
				return compareItems(i1, i2);
			}

			public int compareItems(ItemData i1, ItemData i2)
			{
				return compareStrings(i1.getSummary(), i2.getSummary(), ascending);
			}
		});
		Collections.sort(items, c);
	}

	/**
	 * Selects an item, updates all views (possible items are re-used in listviews)
	 * Each call triggers an update of all views.
	 * @param position The index
	 */
	public void checkItem(int position)
	{
		// position must be within the list, or get throws.
		ItemData i = items.get(position);
		if(i != null)
		{
			i.setVisible(true);
			notifyDataSetChanged();
		}
	}

	/**
	 * Unselects an item, updates all views (possible items are re-used in listviews)
	 * Each call triggers an update of all views.
	 * @param position The index
	 */
	public void uncheckItem(int position)
	{
		ItemData i = items.get(position);
		if(i != null)
		{
			i.setVisible(false);
			notifyDataSetChanged();
		}
	}

	/**
	 * Clears (unselects) all items, updates all views
	 * (possible items are re-used in listviews)
	 */
	public void clearSelection()
	{
		for(ItemData i: items)
		{
			if(i.getVisible())
			{
				i.setVisible(false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the current items with the given ones
	 * @param newItems The new items
	 */
	public void setItems(List<ItemData> newItems
	)
	{
		// The list is cleared and refilled in place, so the ArrayAdapter keeps seeing it. No views
		// are notified.
		if((items != null) && (items.size() > 0))
		{
			items.clear();
		}

		if(items == null)
		{
			items = new ArrayList<ItemData>(newItems);
		}
		else
		{
			items.addAll(newItems);
		}
	}

	/**
	 * stub
	 * @param newItems The new items
	 */
	public void update(ArrayList<ItemData> newItems
	)
	{
		// Nothing in base
	}

	public void setColumnWidths(int width1, int width2, int width3)
	{
		columnWidths[0] = width1;
		columnWidths[1] = width2;
		columnWidths[2] = width3;
	}

	/**
	 * stub to be overridden in subclasses
	 */
	public void reset()
	{
		// Nothing in base
	}
	protected List<ItemData> items;

	@Override
	public Drawable loadDrawable(String path)
	{
		// returns null by default
		return null;
	}

	public Drawable getDefaultIcon(String item)
	{
		// returns null by default
		return null;
	}

	/**
	 * Returns -1, 0 or 1, flipped when descending. (3, 5, true) gives -1 and (3, 5, false) gives
	 * 1.
	 */
	protected int compareValues(int i1, int i2, boolean ascending)
	{
		int val = 0;
		if(i1 > i2)
		{
			val = 1;
		}
		else if(i1 < i2)
		{
			val = -1;
		}
		if(!ascending)
		{
			val *= -1;
		}
		return val;
	}

	protected int compareLongs(long i1, long i2, boolean ascending)
	{
		int val = 0;
		if(i1 > i2)
		{
			val = 1;
		}
		else if(i1 < i2)
		{
			val = -1;
		}
		if(!ascending)
		{
			val *= -1;
		}
		return val;
	}

	/**
	 * A NaN is neither greater nor less than anything, so it compares as equal.
	 */
	protected int compareFloats(float i1, float i2, boolean ascending)
	{
		int val = 0;
		if(i1 > i2)
		{
			val = 1;
		}
		else if(i1 < i2)
		{
			val = -1;
		}
		if(!ascending)
		{
			val *= -1;
		}
		return val;
	}

	/**
	 * Ignores case. Neither string may be null.
	 */
	protected int compareStrings(String s1, String s2, boolean ascending)
	{
		int val = 0;

		if(ascending)
		{
			val = s1.compareToIgnoreCase(s2);
		}
		else
		{
			val = -s1.compareToIgnoreCase(s2);
		}
		return val;
	}

	/**
	 * Orders digits as text, not by value. Ascending puts 10 before 9 because "1" sorts before
	 * "9".
	 */
	protected int compareLongsAsStrings(long i1, long i2, boolean ascending)
	{
		int val = 0;
		String s1 = String.valueOf(i1);
		String s2 = String.valueOf(i2);

		if(ascending)
		{
			val = s1.compareToIgnoreCase(s2);
		}
		else
		{
			val = -s1.compareToIgnoreCase(s2);
		}
		return val;
	}
}
