/*
 * Checks the large-file list, the photo shrink list and the media viewer, each opened from an
 * overview row with the StoragePages helpers. The large-file test re-runs the scan through the
 * slider's listener. The viewer tests open one file's details and delete it at once or after a
 * dialog. The shrink test writes a large random-pixel JPEG and waits for a smaller copy to take
 * its place.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import static com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StoragePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.SeekBar;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The large-file and photo lists and the media viewer, each reached from the overview. */
@RunWith(RobolectricTestRunner.class)
public class StorageMediaTest {

    @Test
    public void largeFileListRescansWithTheSliderAndDeletes() throws Exception {
        File three = file("movies/three.bin", 3 << 20);
        File six = file("movies/six.bin", 6 << 20);
        MainActivity activity = launch();
        openRow(activity, 5);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("three.bin") && shown.contains("six.bin"));

        SeekBar slider = (SeekBar) page(activity).findViewById(R.id.seekBar_large_file_size);
        slider.setProgress(5);
        // setProgress alone doesn't call onStopTrackingTouch, where the rescan starts, so the
        // listener is called directly; at 5 the 3 MiB file drops out and the 6 MiB one stays.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        waitFor(() -> !rows(activity).contains("three.bin"));
        assertTrue(rows(activity).contains("six.bin"));

        // Only the remaining row is ticked, so the 3 MiB file, no longer listed, must survive.
        tick(activity, 1);
        press(activity, R.id.buttonview_action_button);
        waitFor(() -> !six.exists());
        assertTrue(three.exists());
    }

    @Test
    public void mediaViewerOpensAndDeletesOneFile() throws Exception {
        File shownFile = file("x/b.tmp", 200);
        File other = file("y/c.tmp", 300);
        MainActivity activity = launch();
        openRow(activity, 1);
        row(activity, 2).findViewById(R.id.imageView_listitem_details).performClick();
        AppHost.run(1500);
        // Which file sits at row 2 isn't fixed, so the path comes from the controller's user data.
        String path = ((WasteItem) controller(activity).getUserData()).getPath();
        assertTrue(texts(page(activity)).contains(path));

        press(activity, R.id.buttonview_openFile_btn);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed out through the app's own content authority, the package name plus
        // ".provider".
        assertEquals(activity.getPackageName() + ".provider", open.getData().getAuthority());

        press(activity, R.id.buttonview_delete_btn);
        waitFor(() -> !new File(path).exists());
        // Exactly one of the two files is left.
        assertTrue(shownFile.exists() != other.exists());
    }

    @Test
    public void mediaViewerAsksBeforeDeletingAnObbFile() throws Exception {
        File obb = file("games/data.obb", 3 << 20);
        MainActivity activity = launch();
        openRow(activity, 5);
        row(activity, 1).findViewById(R.id.imageView_listitem_details).performClick();
        AppHost.run(1500);
        // For an obb file a dialog comes before any delete.
        press(activity, R.id.buttonview_delete_btn);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(obb.exists());

        // Here the negative button goes ahead with the delete.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !obb.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shrinkWritesASmallerCopyAndRemovesThePhoto() throws Exception {
        // 1200 x 2000 opaque pixels of random colour: noise compresses badly, so the JPEG at
        // quality 100 is large, and seed 1 keeps it the same on every run.
        int[] noise = new int[1200 * 2000];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File photo = file("DCIM/p.jpg", 0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(noise, 1200, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        long size = photo.length();
        MainActivity activity = launch();
        openRow(activity, 6);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("p.jpg"));
        String footer = texts(page(activity).findViewById(R.id.textView_footer));
        // The footer must not report a zero saving.
        assertFalse(footer, footer.contains(" 0.0 "));

        press(activity, R.id.buttonview_action_button);
        press(activity, R.id.buttonview_popup_deldownloadsbutton);
        File copy = new File(photo.getParent(), "p_powered_by_examplesoft.jpg");
        // A row's icon task may still decode the photo after the clean, and Robolectric's native
        // decodeFile creates a missing file, empty.
        waitFor(() -> photo.length() == 0 && copy.exists());
        // Measured against the size taken before launch.
        assertTrue(copy.length() < size);
    }
}
