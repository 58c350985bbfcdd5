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

/**
 * Adapter for browser history items. Every sort and refresh casts items to SearchHistoryItem, so
 * the list must contain only that type, or a ClassCastException follows.
 */
public class BrowserListAdapter extends ResultListAdapter
{
    /**
     * BrowserListAdapter constructor initializes the object variables in the class
     * @param context The parent activity
     * @param source ArrayList of ItemData to display
     */
    public BrowserListAdapter(Activity context, ArrayList<ItemData> source)
    {
        // The third slot of each id array is 0, matching the third column width of 0 below: only
        // two content columns are shown.
        super(context, new ItemViewConfig(R.layout.listitem_mainlist, R.id.relLayout_listitem, R.id.imageView_listitem_image, R.id.textView_listitem_name, new Integer[]{R.id.textView_listitem_contentheader1, R.id.textView_listitem_contentheader2, 0}, new Integer[]{R.id.textView_listitem_contentdescription1, R.id.textView_listitem_contentdescription2, 0}, null, -1, -1, -1, -1), source, null);
        setColumnWidths(TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_1), TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_1), 0);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Adds nothing to the base class behaviour.
        return(super.getView(position, convertView, parent));
    }

    /**
     * Sorts the items by the type text of the search history items
     * @param ascending True if sorting ascending, false otherwise
     * @param arr The items to sort
     */
    public void sortByType(final boolean ascending, ArrayList<ItemData> arr)
    {
        // Sorts the passed list in place, not the adapter's own copy.
        Collections.sort(arr, new Comparator()
        {
            @Override
            public int compare (Object a, Object b)
            {
                ItemData A = (ItemData)a;
                ItemData B = (ItemData)b;

                return(compareItems(A, B));
            }

            public int compareItems(ItemData A, ItemData B)
            {
                // The sort key is the primary text that refreshItems sets, which only tells
                // bookmarks from other items.
                return(compareStrings(((SearchHistoryItem) A).getPrimaryText(), ((SearchHistoryItem) B).getPrimaryText(), ascending));
            }
        });
    }

    /**
     * Sorts the items by their visit date
     * @param ascending True if sorting ascending, false otherwise
     * @param arr The items to sort
     */
    public void sortByDate(final boolean ascending, ArrayList<ItemData> arr)
    {
        Collections.sort(arr, new Comparator()
        {
            @Override
            public int compare (Object a, Object b)
            {
                ItemData A = (ItemData)a;
                ItemData B = (ItemData)b;

                return(compareItems(A, B));
            }

            public int compareItems(ItemData A, ItemData B)
            {
                // Bookmarks have no date key. They get Long.MAX_VALUE when ascending and
                // Long.MIN_VALUE + 1 when descending, which places them after all dated items in
                // either direction.
                long dateA = getLongSortKey(A, ascending);
                long dateB = getLongSortKey(B, ascending);

                return (compareLongs(dateA, dateB, ascending));
            }
        });
    }

    /**
     * Sorts the items by their call count
     * @param ascending True if sorting ascending, false otherwise
     * @param arr The items to sort
     */
    public void sortByCalls(final boolean ascending, ArrayList<ItemData> arr)
    {
        Collections.sort(arr, new Comparator()
        {
            @Override
            public int compare (Object a, Object b)
            {
                ItemData A = (ItemData)a;
                ItemData B = (ItemData)b;

                return(compareItems(A, B));
            }

            public int compareItems(ItemData A, ItemData B)
            {
                // SEARCH items get Integer.MAX_VALUE when ascending and Integer.MIN_VALUE + 1 when
                // descending, which places them after all counted items in either direction.
                int callsA = getIntSortKey(A, ascending);
                int callsB = getIntSortKey(B, ascending);
                return (compareValues(callsA, callsB, ascending));
            }
        });
    }


    /**
     * Returns the icon for an item type
     * @param packageName The type name of the item
     * @return The drawable representing the icon of the image
     */
    @Override
    public Drawable loadDrawable(String packageName)
    {
        // Only the exact BOOKMARK type name gets the internet icon. Every other name gets the
        // trace icon. A null name throws.
        return((packageName.equals(SearchHistoryItem.HistoryType.BOOKMARK.toString())) ? ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_internet) : ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_trace));
    }

    /**
     * Returns a key to sort by Call count
     * @param item Search history item to sort
     * @param ascending True if sorting ascending, false otherwise
     * @return Sort key by Call count
     */
    private int getIntSortKey(ItemData item, boolean ascending)
    {
        // This is the fallback key, used unless the item's type is something other than SEARCH.
        int sortKey = (ascending ? Integer.MAX_VALUE : Integer.MIN_VALUE + 1);

        if (((SearchHistoryItem)item).getType() != SearchHistoryItem.HistoryType.SEARCH)
        {
            sortKey = ((SearchHistoryItem)item).getCount();
        }

        return(sortKey);
    }

    /**
     * Returns a key to sort by visit date
     * @param item Search history item to sort
     * @param ascending True if sorting ascending, false otherwise
     * @return Sort key by visit date
     */
    private long getLongSortKey(ItemData item, boolean ascending)
    {
        // This is the fallback key, used unless the item's type is something other than BOOKMARK.
        long sortKey = (ascending ? Long.MAX_VALUE : Long.MIN_VALUE + 1);

        //If the type of the search history item is not bookmark, return a sort key by timestamp
        if (((SearchHistoryItem)item).getType() != SearchHistoryItem.HistoryType.BOOKMARK)
        {
            sortKey = ((SearchHistoryItem)item).getTimestamp();
        }

        return(sortKey);
    }

    /**
     * Refresh the display for the items
     */
    @Override
    public void reset()
    {
        if (items != null)
        {
            int blue = activity.getResources().getColor(R.color.FONTBLUE);
            int defaultFont = activity.getResources().getColor(R.color.FONTDARK);
            int backColor = activity.getResources().getColor(R.color.BACKGROUNDLIGHT);
            int selectColor = activity.getResources().getColor(R.color.ITEMSELECTED);
            String bookmarkDesc2 = activity.getResources().getString(R.string.browserlist_description2);
            String historyDesc2 = activity.getResources().getString(R.string.browserlist_description1);
            String defaultDesc2 = activity.getResources().getString(R.string.browserlist_header3);
            String defaultDesc1 = activity.getResources().getString(R.string.browserlist_header2);
            String defaultHeader = activity.getResources().getString(R.string.browserlist_header1);
            ArrayList<ItemData> currentItems = new ArrayList<ItemData>();

            //Bookmarks get the bookmark texts, all other items get the history texts
            currentItems.addAll(items);
            // Iterates over a copy, but the item objects are shared, so their texts and colours
            // change in the adapter's list too. Both branches differ only in the primary text and
            // subtitle.
            for (ItemData data : currentItems)
            {
                if (((SearchHistoryItem)data).getType() == SearchHistoryItem.HistoryType.BOOKMARK)
                {
                    ((SearchHistoryItem)data).setRows(backColor);
                    ((SearchHistoryItem)data).setColumns(selectColor);
                    ((SearchHistoryItem)data).setPrimaryRange(blue, defaultFont);
                    ((SearchHistoryItem)data).setSecondaryRange(blue, defaultFont);
                    ((SearchHistoryItem)data).setPrimaryText(bookmarkDesc2);
                    ((SearchHistoryItem)data).setSubtitle(defaultDesc2);
                    ((SearchHistoryItem)data).setHeading(defaultHeader);
                }
                else
                {
                    ((SearchHistoryItem)data).setRows(backColor);
                    ((SearchHistoryItem)data).setColumns(selectColor);
                    ((SearchHistoryItem)data).setPrimaryRange(blue, defaultFont);
                    ((SearchHistoryItem)data).setSecondaryRange(blue, defaultFont);
                    ((SearchHistoryItem)data).setPrimaryText(historyDesc2);
                    ((SearchHistoryItem)data).setSubtitle(defaultDesc1);
                    ((SearchHistoryItem)data).setHeading(defaultHeader);
                }
            }
            currentItems.clear();

            // Without a list nothing is restyled and no change notification is sent.
            notifyDataSetChanged();
        }
    }
}
