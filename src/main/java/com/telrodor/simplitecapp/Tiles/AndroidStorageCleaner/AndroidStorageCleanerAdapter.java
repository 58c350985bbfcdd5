/*
 * Displays scanned waste entries in the shared result-list layout, building on ResultListAdapter.
 * The four sort methods reorder a caller-supplied list in place with Collections.sort. Each ranks
 * items by one key (size, date, waste type or label group) and passes the ranks and the ascending
 * flag to inherited compare helpers. update recolours every entry, highlights the largest, adopts
 * the new list if it is a different object and refreshes the view; reset restyles the current
 * entries and their column labels. Every entry is cast to WasteItem, so any other ItemData subtype
 * in a list throws ClassCastException.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.FileTypes;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AndroidStorageCleanerAdapter extends ResultListAdapter {
    public AndroidStorageCleanerAdapter(Activity parentActivity,
            List<ItemData> fileItems, View.OnClickListener itemDetailsListener) {
        // The view config wires the main list-item layout: two header and two description text
        // views, each array ending in 0, plus a details image; the null and -1 values are passed
        // through to ItemViewConfig as they stand.
        super(parentActivity, new ItemViewConfig(R.layout.listitem_mainlist,
                R.id.relLayout_listitem,
                R.id.imageView_listitem_image, R.id.textView_listitem_name,
                new Integer[] { R.id.textView_listitem_contentheader1,
                        R.id.textView_listitem_contentheader2, 0 },
                new Integer[] { R.id.textView_listitem_contentdescription1,
                        R.id.textView_listitem_contentdescription2, 0 },
                null, -1, -1, -1, R.id.imageView_listitem_details), fileItems,
                itemDetailsListener);

        // The first two column widths come from dimension resources converted to pixel offsets for
        // the current display; the third column gets width 0.
        setColumnWidths(
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_1),
                TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_1), 0);
    }

    /**
     * Adds nothing to the inherited row view; it returns it unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        return view;
    }

    /**
     * Maps each waste type to an integer key so that ascending order runs TEMP (-1), LOG, CACHE,
     * INSTALLER, THUMBNAIL, EMPTY_FOLDER (4), then every other type, such as FACEBOOK, at 5.
     */
    private int categoryRank(WasteItem.WasteType category) {
        int categoryRank;
        switch (category) {
        case TEMP:
            categoryRank = -1;
            break;
        case LOG:
            categoryRank = 0;
            break;
        case CACHE:
            categoryRank = 1;
            break;
        case INSTALLER:
            categoryRank = 2;
            break;
        case THUMBNAIL:
            categoryRank = 3;
            break;
        case EMPTY_FOLDER:
            categoryRank = 4;
            break;
        default:
            categoryRank = 5;
        }
        return categoryRank;
    }

    /**
     * The list is sorted in place, so the caller's list object itself ends up reordered.
     */
    public void sortBySize(final boolean ascending,
            ArrayList<ItemData> fileItems) {
        Collections.sort(fileItems, new Comparator<ItemData>() {
            @Override
            public int compare(ItemData lhs, ItemData rhs) {
                return compareBySize(lhs, rhs);
            }

            private int compareBySize(ItemData lhs, ItemData rhs) {
                // A label equal to the first folder name forces the key to -1, below every real
                // size. For example, an entry of size 4096 with that label sorts before an entry
                // of size 0 when ascending.
                long size1 = ((WasteItem) lhs).getSize();
                // empty folders sort as the smallest items
                size1 = (((WasteItem) lhs).getLabel().equals(FileTypes.folderNames
                        .get(0))) ? -1 : size1;
                long size2 = ((WasteItem) rhs).getSize();
                size2 = (((WasteItem) rhs).getLabel()
                        .equals(FileTypes.folderNames.get(0))) ? -1 : size2;
                return compareLongs(size1, size2, ascending);
            }
        });

    }

    /**
     * Despite the method name, the key compared here is each entry's getDate value, passed to the
     * inherited string-based long comparison.
     */
    public void sortByName(final boolean ascending, ArrayList<ItemData> fileItems) {
        Collections.sort(fileItems, new Comparator<ItemData>() {
            @Override
            public int compare(ItemData lhs, ItemData rhs) {
                return compareByName(lhs, rhs);
            }

            private int compareByName(ItemData lhs, ItemData rhs) {

                return compareLongsAsStrings(((WasteItem) lhs).getDate(),
                        ((WasteItem) rhs).getDate(), ascending);
            }

        });

    }

    public void sortByCategory(final boolean ascending, ArrayList<ItemData> fileItems) {
        Collections.sort(fileItems, new Comparator<ItemData>() {
            @Override
            public int compare(ItemData lhs, ItemData rhs) {
                return compareByCategory(lhs, rhs);
            }

            // Entries of the same waste type get equal ranks, so their relative order depends only
            // on how Collections.sort treats ties.
            private int compareByCategory(ItemData lhs, ItemData rhs) {
                int category1 = categoryRank(((WasteItem) lhs).getType());
                int category2 = categoryRank(((WasteItem) rhs).getType());

                return compareValues(category1, category2, ascending);

            }
        });

    }

    public void sortByLocation(final boolean ascending, ArrayList<ItemData> fileItems) {
        Collections.sort(fileItems, new Comparator<ItemData>() {
            @Override
            public int compare(ItemData lhs, ItemData rhs) {
                return compareByLocation(lhs, rhs);
            }

            private int compareByLocation(ItemData lhs, ItemData rhs) {
                int category1 = pathRank(((WasteItem) lhs).getLabel());
                int category2 = pathRank(((WasteItem) rhs).getLabel());

                return compareValues(category1, category2, ascending);
            }
        });
    }

    /**
     * Checks the lists in a fixed order and the first match wins, so a label found in both the
     * audio and video lists ranks 1. Ascending order puts images (-1) first, then video, audio,
     * documents, folder names and everything else (4).
     */
    private int pathRank(String extension) {
        int rank;

        if (FileTypes.audioExtensions.contains(extension)) {
            rank = 1;
        } else if (FileTypes.videoExtensions.contains(extension)) {
            rank = 0;
        } else if (FileTypes.imageExtensions.contains(extension)) {
            rank = -1;
        } else if (FileTypes.documentExtensions.contains(extension)) {
            rank = 2;
        } else if (FileTypes.folderNames.contains(extension)) {
            rank = 3;
        } else
            rank = 4;

        return rank;
    }

    @Override
    public void update(ArrayList<ItemData> newFileItems) {
        // note largest item
        WasteItem largestItem = null;
        // Iterates over a copy, so the loop never walks the caller's list directly while items are
        // being restyled.
        ArrayList<ItemData> dirtyItems = new ArrayList<ItemData>();
        dirtyItems.addAll(newFileItems);
        for (ItemData item : dirtyItems) {
            WasteItem wasteItem = (WasteItem) item;
            // The strict comparison keeps the first entry seen among equal sizes; with two 10 MB
            // entries, only the earlier one is highlighted. An empty list leaves largestItem null,
            // so nothing is highlighted.
            if (largestItem == null
                    || (largestItem.getSize() < wasteItem.getSize())) {
                largestItem = wasteItem;
            }
            // set default colors for all items
            ((WasteItem) item).setSizeRange(activity.getResources().getColor(R.color.FONTBLUE),
                    activity.getResources().getColor(R.color.FONTDARK));
        }
        // only change color of largest item
        if (largestItem != null)
            largestItem.setSizeRange(
                    activity.getResources().getColor(R.color.FONTWARNING),
                    activity.getResources().getColor(R.color.FONTWARNING));
        // The adapter's own list is refilled in place, so the ArrayAdapter keeps showing it.
        if (items != newFileItems) {
            // Replaces the adapter's list only when a different list object arrives; passing the
            // current list back just restyles it and refreshes.
            setItems(newFileItems);
        }
        //clear temporally stored new items
        dirtyItems.clear();
        // Tells the list view to redraw, so the new colours and contents appear.
        notifyDataSetChanged();
    }

    @Override
    public Drawable loadDrawable(String logicalFilename) {
        Drawable iconDrawable = null;
        if (FileTypes.folderNames.contains(logicalFilename)) {
            iconDrawable = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_waste_file);
        } else if (FileTypes.imageExtensions.contains(logicalFilename)) {
            iconDrawable = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_picture);
        } else
            // special icons
            iconDrawable = StorageCleaner.getFileIcon(logicalFilename);

        return iconDrawable;
    }

    @Override
    public Drawable getDefaultIcon(String extension) {
        if (FileTypes.folderNames.contains(extension)) {
            return ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_waste_file);
        } else
            return StorageCleaner.getFileTypeIcon(extension);
    }

    @Override
    public void reset() {
        // With no list set, reset does nothing and does not trigger a redraw.
        if (items != null) {
            int columnTextColor = activity.getResources().getColor(R.color.FONTBLUE);
            int columnTextColor1 = activity.getResources().getColor(R.color.FONTDARK);
            int rowsBackgroundColor = activity.getResources().getColor(R.color.BACKGROUNDLIGHT);
            int columnBackgroundColor = activity.getResources().getColor(R.color.ITEMSELECTED);
            String primaryColumnTitle = activity
                    .getResources()
                    .getString(
                            R.string.largefilelist_header3);
            String secondaryColumnTitle = activity
                    .getResources()
                    .getString(
                            R.string.largefilelist_header2);
            String primaryColumnTitle1 = activity
                    .getResources()
                    .getString(
                            R.string.wastelist_header4);
            // Walks a copy of the current items while restyling each one.
            ArrayList<ItemData> dirtyItems = new ArrayList<ItemData>();
            dirtyItems.addAll(items);
            for (ItemData item : dirtyItems) {
                WasteItem.WasteType wasteType = ((WasteItem) item).getType();
                // Every entry gets the same row and column backgrounds and the same blue/dark text
                // colours for its size and date ranges. The size column title is also set for all
                // entries.
                item.setRows(rowsBackgroundColor);
                item.setColumns(columnBackgroundColor);
                ((WasteItem) item).setSizeRange(columnTextColor,
                        columnTextColor1);
                ((WasteItem) item).setDateRangeAlt(columnTextColor,
                        columnTextColor1);
                ((WasteItem) item).setDateRange(columnTextColor,
                        columnTextColor1);
                ((WasteItem) item).setSizeLabel(secondaryColumnTitle);
                // The seven listed waste types get the type column title; any other type keeps its
                // type label and instead gets the date column title.
                if (wasteType == WasteItem.WasteType.LOG || wasteType == WasteItem.WasteType.TEMP
                        || wasteType == WasteItem.WasteType.CACHE
                        || wasteType == WasteItem.WasteType.INSTALLER
                        || wasteType == WasteItem.WasteType.THUMBNAIL
                        || wasteType == WasteItem.WasteType.EMPTY_FOLDER
                        || wasteType == WasteItem.WasteType.FACEBOOK)
                    ((WasteItem) item).setTypeLabel(primaryColumnTitle1);
                else
                    ((WasteItem) item).setDateLabel(primaryColumnTitle);
            }
            dirtyItems.clear();
            // Refreshes the list once after all entries are restyled rather than once per entry.
            notifyDataSetChanged();
        }

    }

}
