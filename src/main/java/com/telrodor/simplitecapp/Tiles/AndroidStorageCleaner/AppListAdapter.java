/*
 * Shows installed-app storage items in a three-column list and sets their text colours, column
 * labels and grade icons. The constructor fixes the row layout and each column's minimum width.
 * The sortBy methods reorder a caller's list in place, each by one AppStorageItem field. update
 * paints the largest size, and, depending on the mode from setSizeMode, the largest ratio or
 * percent, in the warning colour. reset restores default colours and labels on the adapter's own
 * items. Every item is cast to AppStorageItem, so any other ItemData subclass throws
 * ClassCastException here.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.ImageUtils;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListAdapter extends ResultListAdapter {
    /**
     * Tri-state flag that stays null until setSizeMode runs; reset treats null as false, while
     * update unboxes it directly, so setSizeMode must be called before update.
     */
    private Boolean sizeMode = null;

    public AppListAdapter(Activity context, List<ItemData> objects) {
        // Only the third description slot gets an image view id; the first two pass 0 in its
        // place, and the trailing -1 values and the null are handed to the superclass as they
        // stand.
        super(context, new ItemViewConfig(R.layout.listitem_mainlist, R.id.relLayout_listitem,
                R.id.imageView_listitem_image, R.id.textView_listitem_name, new Integer[]{
                R.id.textView_listitem_contentheader1,
                R.id.textView_listitem_contentheader2, R.id.textView_listitem_contentheader3},
                new Integer[]{R.id.textView_listitem_contentdescription1,
                        R.id.textView_listitem_contentdescription2,
                        R.id.textView_listitem_contentdescription3},
                new Integer[]{0, 0, R.id.imageView_listitem_contentdescription3}, -1, -1, -1, -1),
                objects, null);

        // One minimum width per column, read from dimension resources through the application
        // context and rounded to whole pixels by getDimensionPixelOffset.
        setColumnWidths(
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_2),
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_2),
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width3_2));
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // Returns the superclass row view unchanged.
        View listView = super.getView(index, convertView, parent);
        return listView;
    }

    public void sortByName(final boolean ascending, ArrayList<ItemData> infos) {
        // Whatever the method name says, the sort key is the install time, passed to
        // compareLongsAsStrings together with the sort direction.
        Collections.sort(infos, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareByName((ItemData)item1, (ItemData)item2);
            }

            public int compareByName(ItemData item1, ItemData item2) {
                return compareLongsAsStrings(((AppStorageItem) item1).getInstallTime(),
                        ((AppStorageItem) item2).getInstallTime(), ascending);
            }
        });

    }

    /**
     * Sorts by getSize, which loadInstalledItems fills with the grand total from the cache size
     * lookup and which update compares for the second slot.
     */
    public void sortByCacheSize(final boolean ascending, ArrayList<ItemData> infos) {
        Collections.sort(infos, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareByCacheSize((ItemData)item1, (ItemData)item2);
            }

            public int compareByCacheSize(ItemData item1, ItemData item2) {
                float value1 = ((AppStorageItem) item1).getSize();
                float value2 = ((AppStorageItem) item2).getSize();
                return compareFloats(value1, value2, ascending);
            }

        });

    }

    /**
     * Sorts by getPercent, which loadInstalledItems sets from the per-package CPU load only below
     * API 24.
     */
    public void sortByDataSize(final boolean ascending, ArrayList<ItemData> infos) {
        Collections.sort(infos, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareByDataSize((ItemData)item1, (ItemData)item2);
            }

            public int compareByDataSize(ItemData item1, ItemData item2) {
                float value1 = ((AppStorageItem) item1).getPercent();
                float value2 = ((AppStorageItem) item2).getPercent();
                return compareFloats(value1, value2, ascending);
            }
        });

    }

    /**
     * Sorts by getRatio, which loadInstalledItems sets from usage stats only on API 24 and above;
     * apps with no stats entry keep AppStorageItem's default.
     */
    public void sortByTotalSize(final boolean ascending, ArrayList<ItemData> infos) {
        Collections.sort(infos, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareByTotalSize((ItemData)item1, (ItemData)item2);
            }

            public int compareByTotalSize(ItemData item1, ItemData item2) {
                float value1 = ((AppStorageItem) item1).getRatio();
                float value2 = ((AppStorageItem) item2).getRatio();
                return compareFloats(value1, value2, ascending);
            }
        });
    }

    @Override
    public void update(ArrayList<ItemData> infos) {
        // Iterates a copy of the list, but the items are the same objects, so the colour changes
        // land on the caller's items.
        ArrayList<ItemData> cached = new ArrayList<>();
        cached.addAll(infos);
        AppStorageItem maxSize = null;
        AppStorageItem maxPercent = null;
        AppStorageItem maxRatio = null;
        for(ItemData info : cached) {
            AppStorageItem appInfo = (AppStorageItem)info;
            // get maximum for each field
            if(maxSize == null || maxSize.getSize() < appInfo.getSize()) {
                // Strict less-than keeps the first item on ties: for sizes 5, 9, 9 the first 9
                // stays the maximum and is the only one painted.
                maxSize = appInfo;
            }
            // Each slot first gets the normal blue and dark pair, which also clears any warning
            // colour left by an earlier update before the new maxima are painted.
            appInfo.setSecondSlotSize(activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));
            if(maxPercent == null || maxPercent.getPercent() < appInfo.getPercent()) {
                maxPercent = appInfo;
            }
            appInfo.setThirdSlotSize(activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));
            if(maxRatio == null || maxRatio.getRatio() < appInfo.getRatio()) {
                maxRatio = appInfo;
            }
            appInfo.setFourthSlotSize(activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));
        }
        // highlight the maxima with the warning color
        if(maxSize != null) {
            maxSize.setSecondSlotSize(activity.getResources().getColor(R.color.FONTWARNING),
                    activity.getResources().getColor(R.color.FONTWARNING));
        }
        // only one of these modes will be active at a time
        if(sizeMode) {
            // In size mode the highest ratio is flagged in the fourth slot; otherwise the highest
            // percent is flagged in the third slot.
            if(maxRatio != null) {
                maxRatio.setFourthSlotSize(activity.getResources().getColor(R.color.FONTWARNING),
                        activity.getResources().getColor(R.color.FONTWARNING));
            }
        }
        else {
            if(maxPercent != null) {
                maxPercent.setThirdSlotSize(activity.getResources().getColor(R.color.FONTWARNING),
                        activity.getResources().getColor(R.color.FONTWARNING));
            }
        }
        // Only the copy is emptied; the items keep the colours just set.
        cached.clear();
    }

    public void setSizeMode(boolean sizeMode) {
        this.sizeMode = sizeMode;
    }

    @Override
    public Drawable loadDrawable(String path) {
        // Icon lookup is delegated to StorageCleaner.getAppIcon with the adapter's activity.
        return StorageCleaner.getAppIcon(activity, path);
    }

    public void markUninstalled(String packageName) {
        // copy list
        ArrayList<ItemData> itemsCopy = new ArrayList<>();
        itemsCopy.addAll(items);
        // reset background and selection of the matching item
        for (ItemData info : itemsCopy) {
            AppStorageItem appInfo = (AppStorageItem) info;
            // Matches getAppName against the argument, not getPackageName, and stops at the first
            // match, so when names repeat only the first item is reset.
            if (appInfo.getAppName().equals(packageName)) {
                info.setRows(activity.getResources().getColor(R.color.BACKGROUNDLIGHT));
                appInfo.setSelected(false);
                break;
            }
        }
        // update list
        this.setItems(itemsCopy);
        itemsCopy.clear();
    }

    @Override
    public void reset() {
        // Does nothing until the adapter holds an item list.
        if (items != null) {
            int fontHighlight = activity.getResources().getColor(R.color.FONTBLUE);
            int fontSelected = activity.getResources().getColor(R.color.FONTDARK);
            int backselected = activity.getResources().getColor(R.color.BACKGROUNDLIGHT);
            int backhighlight = activity.getResources().getColor(R.color.ITEMSELECTED);
            String header1 = activity.getResources().getString(R.string.uninstalllist_header1);
            String header2 = activity.getResources().getString(R.string.uninstalllist_header2);
            String header3 = activity.getResources().getString(R.string.uninstalllist_header3);
            String header4 = activity.getResources().getString(R.string.uninstalllist_header4);
            ArrayList<ItemData> itemsCopy = new ArrayList<>();
            itemsCopy.addAll(items);
            for (ItemData info : itemsCopy) {
                info.setRows(backselected);
                info.setColumns(backhighlight);
                ((AppStorageItem) info).setFirstSlotSize(fontHighlight, fontSelected);
                ((AppStorageItem) info).setSecondSlotSize(fontHighlight, fontSelected);
                ((AppStorageItem) info).setThirdSlotSize(fontHighlight, fontSelected);
                // For selected items this red background replaces the light one set a few lines
                // above.
                if (((AppStorageItem) info).isSelected()) {
                    info.setRows(activity.getResources().getColor(R.color.ANTIVIRRED));
                }
                ((AppStorageItem) info).setLabelOne(header1);
                ((AppStorageItem) info).setLabelTwo(header2);
                ((AppStorageItem) info).setLabelFour(header3);
                // setLabelFour has just been given header3; in size mode it is overwritten with
                // header4, so header4 is what shows.
                if (sizeMode != null && sizeMode) {
                    ((AppStorageItem) info).setLabelFour(header4);
                    Bitmap icon = null;
                    // Grades A to E map to the five list-value drawables; any other grade leaves
                    // icon null, so the item keeps its current icon.
                    switch (((AppStorageItem) info).getGrade()) {
                        case "A":
                            icon = ImageUtils.decodeBitmap(null, null, R.drawable.listvalue_ee_00, null, null);
                            break;
                        case "B":
                            icon = ImageUtils.decodeBitmap(null, null, R.drawable.listvalue_ee_01, null, null);
                            break;
                        case "C":
                            icon = ImageUtils.decodeBitmap(null, null, R.drawable.listvalue_ee_02, null, null);
                            break;
                        case "D":
                            icon = ImageUtils.decodeBitmap(null, null, R.drawable.listvalue_ee_03, null, null);
                            break;
                        case "E":
                            icon = ImageUtils.decodeBitmap(null, null, R.drawable.listvalue_ee_04, null, null);
                            break;
                    }
                    if (icon != null) {
                        ((AppStorageItem) info).setIcon(icon);
                    }
                }
            }
            itemsCopy.clear();
        }
    }

}
