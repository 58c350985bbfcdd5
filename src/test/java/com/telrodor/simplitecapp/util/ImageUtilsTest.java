/*
 * Tests ImageUtils on JPEG data written to a temporary folder: a helper paints a bitmap with
 * seeded random colours, saves it as JPEG, and wraps it in a StorageCategory carrying size, name,
 * extension label, path and measured dimensions. compressIfNeeded is then expected to write a
 * downscaled copy beside the original only for a large file labelled jpg, and getEstimatedSize to
 * match that outcome.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A noisy JPEG, so its size depends on the pixel count. */
    private StorageCategory image(String name, int width, int height) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same pixels, and so the same file size, on every run.
        Random random = new Random(1);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The top byte forces full alpha; the low 24 bits are a random colour.
                row[x] = 0xff000000 | random.nextInt(0x1000000);
            }
            bmp.setPixels(row, 0, width, 0, y, width, 1);
        }
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Everything after the last dot, so photo.jpg gives jpg; other.gif keeps gif although its
        // bytes are JPEG.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        StorageCategory category = new StorageCategory(name, null, false);
        category.setSize(file.length());
        category.setFileName(name);
        category.setLabel(extension);
        category.setPath(file.getAbsolutePath());
        // The other arguments are null; the call reads the file at the path and returns width then
        // height.
        int[] dimensions = ImageUtils.readImageDimensions(null, category.getPath(), null, null);
        category.setWidth(dimensions[0]);
        category.setHeight(dimensions[1]);
        return category;
    }

    @Test
    public void shrinksAnImageToASmallerFile() throws IOException {
        StorageCategory category = image("photo.jpg", 960, 1280);

        assertTrue(ImageUtils.compressIfNeeded(category, ImageUtils.CompressionLevel.MEDIUM));

        // The copy is written in the same folder, named after the original with a fixed suffix and
        // the same extension.
        File copy = new File(folder.getRoot(), "photo_powered_by_examplesoft.jpg");
        assertTrue(copy.exists());
        assertTrue(copy.length() < category.getSize());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getAbsolutePath(), o);
        assertEquals(240, o.outWidth);
        assertEquals(320, o.outHeight);
        // A quarter of each side: two halvings, each estimated to keep 40 %.
        assertEquals((long) (category.getSize() * (0.4f * 0.4f)), ImageUtils.getEstimatedSize(category, ImageUtils.CompressionLevel.MEDIUM));
    }

    @Test
    public void leavesSmallAndOtherImagesAlone() throws IOException {
        StorageCategory small = image("small.jpg", 300, 400);
        StorageCategory other = image("other.gif", 600, 900);

        // true is returned even when no copy is made, as the checks below show.
        assertTrue(ImageUtils.compressIfNeeded(small, ImageUtils.CompressionLevel.MEDIUM));
        assertTrue(ImageUtils.compressIfNeeded(other, ImageUtils.CompressionLevel.MEDIUM));

        assertFalse(new File(folder.getRoot(), "small_powered_by_examplesoft.jpg").exists());
        assertFalse(new File(folder.getRoot(), "other_powered_by_examplesoft.gif").exists());
        // The gif-labelled file is estimated at its full size, as nothing is done to it.
        assertEquals(other.getSize(), ImageUtils.getEstimatedSize(other, ImageUtils.CompressionLevel.MEDIUM));
    }
}
