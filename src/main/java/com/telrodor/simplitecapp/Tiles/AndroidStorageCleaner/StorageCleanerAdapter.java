/*
 * Feeds storage-cleaner rows to the shared result-list base class, setting up a row layout with
 * three header and description pairs and a minimum pixel width for each column. The three sort
 * methods reorder a list the caller passes in, in place, by one of three long values, using the
 * base class's compareLongs with the direction flag. update gives every row the default range
 * colours, then gives the warning colour to the row holding the largest value in each column.
 * reset restores default colours and labels on the adapter's own items and asks the list to
 * redraw. Every item is cast to StorageCleanerItem, so the lists must hold only that type, or a
 * ClassCastException is thrown.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

//Listadapter to define the listview
public class StorageCleanerAdapter extends ResultListAdapter
{
    /**
     * The three header ids and three description ids fill the three columns whose minimum widths
     * are set just below.
     */
    public StorageCleanerAdapter(Activity activity, List<ItemData> items, View.OnClickListener clickListener)
    {
        super(activity,
                new ItemViewConfig(
                        R.layout.listitem_mainlist,
                        R.id.relLayout_listitem,
                        R.id.imageView_listitem_image,
                        R.id.textView_listitem_name,
                        new Integer[]{
                                R.id.textView_listitem_contentheader1,
                                R.id.textView_listitem_contentheader2,
                                R.id.textView_listitem_contentheader3},
                        new Integer[]{
                                R.id.textView_listitem_contentdescription1,
                                R.id.textView_listitem_contentdescription2,
                                R.id.textView_listitem_contentdescription3},
                        null,
                        -1,
                        -1,
                        -1,
                        R.id.imageView_listitem_details),
                items,
                clickListener);

        // Widths come from dimension resources through the application context;
        // getDimensionPixelOffset returns whole pixels, truncating any fraction.
        setColumnWidths(
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_2),
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_2),
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width3_2));
    }

    /**
     * Adds nothing to the row; all binding of item data to views is done by
     * ResultListAdapter.getView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        //Data row
        view = super.getView(position, convertView, parent);

        return view;
    }

    //Sorting the table by cache size of every app
    public void sortByCacheSize(final boolean ascending, ArrayList<ItemData> items)
    {
        /*comparing results depending if theres the sort order asc or desc*/
        Collections.sort(items, new Comparator<ItemData>()
        {
            @Override
            public int compare(ItemData o1, ItemData o2)
            {
                return compareByCacheSize(o1, o2);
            }

            // Column one is the cache size, read from getSubtotal1; ascending is the final
            // parameter captured from sortByCacheSize.
            public int compareByCacheSize(ItemData o1, ItemData o2)
            {
                return compareLongs(((StorageCleanerItem) o1).getSubtotal1(),
                        ((StorageCleanerItem) o2).getSubtotal1(),
                        ascending);
            }
        });
    }

    //Sorting the list by the numbers of cachefiles
    public void sortByFileCount(final boolean ascending, ArrayList<ItemData> items)
    {
        /*comparing results depending if theres the sort order asc or desc*/
        Collections.sort(items, new Comparator<ItemData>()
        {
            @Override
            public int compare(ItemData o1, ItemData o2)
            {
                return compareByFileCount(o1, o2);
            }

            public int compareByFileCount(ItemData o1, ItemData o2)
            {
                // The file count is read from getSubtotal2 and compared the same way as the cache
                // size.
                return compareLongs(((StorageCleanerItem) o1).getSubtotal2(), ((StorageCleanerItem) o2).getSubtotal2(), ascending);
            }
        });
    }

    //Sorting the list by the grand total
    public void sortByLastModified(final boolean ascending, ArrayList<ItemData> items)
    {
        /*comparing results depending if theres the sort order asc or desc*/
        Collections.sort(items, new Comparator<ItemData>()
        {
            @Override
            public int compare(ItemData o1, ItemData o2)
            {
                return compareByLastModified(o1, o2);
            }

            // Despite the method names, this compares getGrandTotal, the same value that update
            // highlights in the third column.
            public int compareByLastModified(ItemData o1, ItemData o2)
            {
                return compareLongs(((StorageCleanerItem) o1).getGrandTotal(), ((StorageCleanerItem) o2).getGrandTotal(), ascending);
            }
        });
    }

    @Override
    public void update(ArrayList<ItemData> items)
    {
        // One tracker per column, holding the item with the largest value seen so far; all three
        // stay null only if the list is empty.
        StorageCleanerItem maxItem1 = null, maxItem2 = null, maxItem3 = null;
        ArrayList<ItemData> data = new ArrayList<ItemData>();

        // The loop walks a copy of the list, not the list the caller passed in.
        data.addAll(items);

        //Searching for maximum values
        for (ItemData itemData : data)
        {
            // The strict less-than keeps the first item on ties: with values 5, 9, 9 the earlier 9
            // is marked. Every row is given the default colours inside the loop, so a row that
            // held a maximum on an earlier update loses its highlight.
            if (maxItem1 == null || maxItem1.getSubtotal1() < ((StorageCleanerItem) itemData).getSubtotal1())
                maxItem1 = (StorageCleanerItem) itemData;

            ((StorageCleanerItem) itemData).setSubtotal1Range(
                    activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));

            if (maxItem2 == null || maxItem2.getSubtotal2() < ((StorageCleanerItem) itemData).getSubtotal2())
                maxItem2 = (StorageCleanerItem) itemData;

            ((StorageCleanerItem) itemData).setSubtotal2Range(
                    activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));

            if (maxItem3 == null || maxItem3.getGrandTotal() < ((StorageCleanerItem) itemData).getGrandTotal())
                maxItem3 = (StorageCleanerItem) itemData;

            ((StorageCleanerItem) itemData).setGrandTotalRange(
                    activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));
        }

        //Highlighting the maximum value of each column
        if (maxItem1 != null)
            maxItem1.setSubtotal1Range(
                    activity.getResources().getColor(R.color.FONTWARNING),
                    activity.getResources().getColor(R.color.FONTWARNING));

        // The null checks skip the highlight when there were no items; the same item can be marked
        // in several columns if it holds more than one maximum.
        if (maxItem2 != null)
            maxItem2.setSubtotal2Range(
                    activity.getResources().getColor(R.color.FONTWARNING),
                    activity.getResources().getColor(R.color.FONTWARNING));

        if (maxItem3 != null)
            maxItem3.setGrandTotalRange(
                    activity.getResources().getColor(R.color.FONTWARNING),
                    activity.getResources().getColor(R.color.FONTWARNING));

        // Only the local copy is emptied; the items and their new colours stay as they are.
        data.clear();
    }

    @Override
    public Drawable loadDrawable(String packageName)
    {
        // Row icons are looked up by package name through StorageCleaner, using the activity.
        return StorageCleaner.getAppIcon(activity, packageName);
    }

    @Override
    public void reset()
    {
        // reset works on the adapter's own items field, not on a list passed in, and does nothing
        // when that field is null.
        if (items == null)
            return;

        // Colours and label strings are read from resources once, before the loop, and are then
        // shared by all rows.
        int rangeColor1 = activity.getResources().getColor(R.color.FONTBLUE);
        int rangeColor2 = activity.getResources().getColor(R.color.FONTDARK);
        int rowColor = activity.getResources().getColor(R.color.BACKGROUNDLIGHT);
        int colColor = activity.getResources().getColor(R.color.ITEMSELECTED);
        String subtotal1 = activity.getResources().getString(R.string.cachelist_header2);
        String subtotal2 = activity.getResources().getString(R.string.cachelist_header3);
        String grandTotal = activity.getResources().getString(R.string.cachelist_header4);
        ArrayList<ItemData> data = new ArrayList<ItemData>();

        data.addAll(items);

        //set default colors
        for (ItemData itemData : data)
        {
            // Sets the row and column background colours on the base item, before the casts that
            // set the StorageCleanerItem ranges and labels.
            itemData.setRows(rowColor);
            itemData.setColumns(colColor);
            ((StorageCleanerItem) itemData).setSubtotal1Range(rangeColor1, rangeColor2);
            ((StorageCleanerItem) itemData).setSubtotal2Range(rangeColor1, rangeColor2);
            ((StorageCleanerItem) itemData).setGrandTotalRange(rangeColor1, rangeColor2);
            ((StorageCleanerItem) itemData).setSubtotal1Label(subtotal1);
            ((StorageCleanerItem) itemData).setSubtotal2Label(subtotal2);
            ((StorageCleanerItem) itemData).setGrandTotalLabel(grandTotal);
        }

        data.clear();

        // Tells the list view that the data changed, so visible rows redraw with the restored
        // colours and labels.
        notifyDataSetChanged();
    }
}
