/*
 * Checks that ResultListAdapter fills a row from an ItemData. Each slot fills one column's header
 * and value. setItemChecked switches both the item's visible flag and the row's background between
 * the checked and unchecked colours.
 */
package com.telrodor.simplitecapp.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nero.tuneitup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telrodor.com.app.ItemData;

@RunWith(RobolectricTestRunner.class)
public class ResultListAdapterTest {

    /**
     * The colours passed to the item; the row background shows one or the other according to the
     * check state.
     */
    private static final int CHECKED = 0xff00aa00;
    private static final int UNCHECKED = 0xffffffff;

    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.relLayout_listitem).getBackground()).getColor();
    }

    @Test
    public void rowShowsItsItemAndTogglesItsCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        HashMap<Integer, ItemData.Slot> slots = new HashMap<>();
        ItemData owner = new ItemData();
        // Slot is an inner class of ItemData, so each slot needs an owning instance. Keys 0 and 1
        // go to the first and second columns.
        slots.put(0, owner.new Slot("12 MB", "Size"));
        slots.put(1, owner.new Slot("3", "Files"));
        ItemData item = new ItemData("cache", slots, false, CHECKED, UNCHECKED);
        List<ItemData> items = new ArrayList<>();
        items.add(item);

        // The third header and value ids are 0, and its width below is 0, so only two columns are
        // filled.
        ItemViewConfig config = new ItemViewConfig(R.layout.listitem_mainlist, R.id.relLayout_listitem,
                R.id.imageView_listitem_image, R.id.textView_listitem_name,
                new Integer[]{R.id.textView_listitem_contentheader1, R.id.textView_listitem_contentheader2, 0},
                new Integer[]{R.id.textView_listitem_contentdescription1, R.id.textView_listitem_contentdescription2, 0},
                null, -1, -1, -1, -1);
        ResultListAdapter adapter = new ResultListAdapter(activity, config, items, null);
        adapter.setColumnWidths(100, 100, 0);

        // A null convertView gives the adapter no row to reuse, so it builds a new row for
        // position 0.
        View row = adapter.getView(0, null, new ListView(activity));

        // Each column shows the slot's subtitle as its header and its title as its value
        assertEquals("Size", ((TextView) row.findViewById(R.id.textView_listitem_contentheader1)).getText().toString());
        assertEquals("12 MB", ((TextView) row.findViewById(R.id.textView_listitem_contentdescription1)).getText().toString());
        assertEquals("Files", ((TextView) row.findViewById(R.id.textView_listitem_contentheader2)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.textView_listitem_contentdescription2)).getText().toString());
        // The item was created with false, and the row starts in the unchecked colour.
        assertEquals(UNCHECKED, background(row));

        adapter.setItemChecked(0, row, true);
        // Checking the row sets the item's visible flag, so the check state is kept on the item
        // and not only on the view.
        assertTrue(item.getVisible());
        assertEquals(CHECKED, background(row));

        adapter.setItemChecked(0, row, false);
        assertFalse(item.getVisible());
        assertEquals(UNCHECKED, background(row));
    }
}
