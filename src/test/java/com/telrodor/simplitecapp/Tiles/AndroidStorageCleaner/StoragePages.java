package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Reaches the storage pages as a user does: the dashboard tile opens the overview, a row opens a list. */
final class StoragePages {

    static File file(String path, long size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** Starts the app and waits until the storage controller has loaded every list. */
    static MainActivity launch() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        MainActivity activity = AppHost.launch(3000).get();
        StorageCleanController controller = controller(activity);
        waitFor(() -> controller.isAllLoaded() && controller.isLoaded(StorageCleanController.ListType.STORAGEINFO));
        return activity;
    }

    static StorageCleanController controller(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "storageCleanerTile");
    }

    /** Runs the main looper until done holds, for at most 20 s of real time (scans last at least 3 s). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static View page(MainActivity activity) {
        return activity.findViewById(R.id.relLayout_fullscreen_root);
    }

    static ListView list(MainActivity activity) {
        return (ListView) page(activity).findViewById(R.id.listView_content);
    }

    /** Taps the storage tile on the dashboard. */
    static void openOverview(MainActivity activity) {
        activity.findViewById(R.id.tileView_storagecleaner).findViewById(R.id.relLayout_root).performClick();
        AppHost.run(1000);
    }

    /** Taps a row of the overview: 1 waste, 2 cache, 3 downloads, 4 WhatsApp, 5 large, 6 shrink, 7 uninstall. */
    static void openRow(MainActivity activity, int row) {
        openOverview(activity);
        list(activity).performItemClick(null, row, row);
        AppHost.run(1500);
    }

    /** The row views of the page's list as its adapter builds them (position 0 is the header). */
    static View row(MainActivity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of the page's list, which ticks it. */
    static void tick(MainActivity activity, int position) {
        list(activity).performItemClick(row(activity, position), position, position);
        AppHost.run(200);
    }

    static String rows(MainActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            text.append(texts(row(activity, i))).append('\n');
        }
        return text.toString();
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Presses a ButtonView of the page, or of the popup that is showing. */
    static void press(MainActivity activity, int buttonId) {
        View button = page(activity).findViewById(buttonId);
        ViewGroup popups = (ViewGroup) activity.findViewById(R.id.relLayout_popup_container);
        for (int i = 0; i < popups.getChildCount(); i++) {
            if (popups.getChildAt(i).getVisibility() == View.VISIBLE && popups.getChildAt(i).findViewById(buttonId) != null) {
                button = popups.getChildAt(i).findViewById(buttonId);
            }
        }
        button.findViewById(R.id.relLayout_btn_root).performClick();
        AppHost.run(500);
    }
}
