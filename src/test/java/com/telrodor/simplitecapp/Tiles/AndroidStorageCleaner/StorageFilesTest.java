/*
 * Checks the storage cleaner's file lists with the shared StoragePages helpers. Each test creates
 * files of given sizes, launches the app and opens the overview or one of its rows. It then
 * presses a row or footer button, answers any confirmation popup, and waits until the files are
 * gone or the list shows the change. One test checks that an overview row keeps its fields when
 * written to and read back from a Parcel.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import static com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StoragePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Parcel;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.GUI.ParcelableItem;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.Tiles.StorageCleanController.ListType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file lists of the storage cleaner, each opened from the overview and cleaned. */
@RunWith(RobolectricTestRunner.class)
public class StorageFilesTest {

    @Test
    public void overviewShowsSizesAndCleansWasteInOneTap() throws Exception {
        // 5000 bytes is 4.88 KB, shown rounded as 4.9 in the waste row.
        File junk = file("logs/a.log", 5000);
        MainActivity activity = launch();
        openOverview(activity);
        String shown = texts(page(activity)) + rows(activity);
        assertTrue(shown, shown.contains("Free internal storage: 1000.0 KB"));
        assertTrue(shown, shown.contains("KB|4.9|"));
        // the footer button takes only its own room: the rows above it get the rest of the page
        assertTrue(list(activity).getHeight() > 0);

        // Row 1's action deletes the waste at once, with no confirmation.
        row(activity, 1).findViewById(R.id.imageButton_listitem_actionimage).performClick();
        waitFor(() -> !junk.exists());
    }

    @Test
    public void overviewRowKeepsItsFieldsThroughAParcel() {
        ParcelableItem row = new ParcelableItem("waste", "7", "Waste", "Junk", "/sdcard/logs", "text/plain", "pkg", "x", true, true);
        row.setSortOrder(3);
        Parcel parcel = Parcel.obtain();
        row.writeToParcel(parcel, 0);
        // Reading must start at position 0, where writeToParcel began.
        parcel.setDataPosition(0);
        ParcelableItem copy = ParcelableItem.CREATOR.createFromParcel(parcel);
        // The sort order, set after construction, has to come back as well.
        assertEquals("waste|Waste|Junk|/sdcard/logs|text/plain|pkg|x|true|true|3", String.join("|", copy.getName(), copy.getName2(),
                copy.getLabel(), copy.getPath(), copy.getMimeType(), copy.getPackageName(), copy.getExtra(),
                "" + copy.isSelected(), "" + copy.isEnabled(), "" + copy.getSortOrder()));
    }

    @Test
    public void overviewAsksBeforeDeletingTheFetchedFiles() throws Exception {
        File kept = file("Download/d.txt", 4000);
        MainActivity activity = launch();
        openOverview(activity);
        // Row 3's action opens a popup first: cancelling keeps the file and confirming deletes it.
        row(activity, 3).findViewById(R.id.imageButton_listitem_actionimage).performClick();
        press(activity, R.id.buttonview_canceldownloads_btn);
        // The app runs a while so a wrongly started delete would have time to show before the
        // check.
        AppHost.run(1000);
        assertTrue(kept.exists());

        row(activity, 3).findViewById(R.id.imageButton_listitem_actionimage).performClick();
        press(activity, R.id.buttonview_popup_deldownloadsbutton);
        waitFor(() -> !kept.exists());
    }

    @Test
    public void wasteListDeletesEveryJunkKind() throws Exception {
        File[] junk = {file("a.log", 100), file("x/b.tmp", 200), file("DCIM/.thumbnails/t.jpg", 300),
                file("x/app.apk", 400), file("x/big.log", 3 << 20)};
        MainActivity activity = launch();
        openRow(activity, 1);
        String shown = rows(activity);
        for (File f : junk) {
            assertTrue(shown, shown.contains(f.getName()));
        }
        assertEquals(1, controller(activity).getItems(ListType.LARGEFILELIST).size());

        press(activity, R.id.buttonview_action_button);
        waitFor(() -> !junk[0].exists() && !junk[1].exists() && !junk[2].exists() && !junk[3].exists() && !junk[4].exists());
        // A file cleaned in one list leaves the others as well
        waitFor(() -> controller(activity).getItems(ListType.LARGEFILELIST).isEmpty());
        // and the tile no longer shows a clean running
        waitFor(() -> !controller(activity).isCleaning());
    }

    @Test
    public void fetchedFilesListDeletesAfterConfirm() throws Exception {
        // One file sits in the platform's public downloads directory and one under Download from
        // file(); both must be listed and deleted.
        File inPublic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "p.pdf");
        inPublic.getParentFile().mkdirs();
        inPublic.createNewFile();
        File onCard = file("Download/d.txt", 4000);
        MainActivity activity = launch();
        openRow(activity, 3);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("p.pdf") && shown.contains("d.txt"));

        press(activity, R.id.buttonview_action_button);
        press(activity, R.id.buttonview_popup_deldownloadsbutton);
        waitFor(() -> !inPublic.exists() && !onCard.exists());
    }

    @Test
    public void fetchedFilesListShowsAFileFoundOnRefresh() throws Exception {
        file("Download/d.txt", 4000);
        MainActivity activity = launch();
        openRow(activity, 3);
        // Made after the list was built, so it shows only after the refresh.
        file("Download/later.txt", 3000);
        page(activity).findViewById(R.id.imageView_actionbar_refresh).performClick();
        waitFor(() -> rows(activity).contains("later.txt"));
    }

    @Test
    public void whatsAppListDeletesItsMedia() throws Exception {
        // Media in the messenger's sent-images and voice-notes folders.
        File sent = file("WhatsApp/Media/WhatsApp Images/Sent/s.jpg", 500);
        File voice = file("WhatsApp/Media/WhatsApp Voice Notes/202001/v.opus", 600);
        MainActivity activity = launch();
        openRow(activity, 4);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("s.jpg") && shown.contains("v.opus"));

        press(activity, R.id.buttonview_action_button);
        press(activity, R.id.buttonview_popup_deldownloadsbutton);
        waitFor(() -> !sent.exists() && !voice.exists());
    }
}
