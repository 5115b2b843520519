/*
 * Robolectric tests for the full-screen gallery, with a MediaStoreProvider answering the media
 * authority. setUp puts four 16x16 single-colour PNGs into bucket 7, dated 0 to 3. It adds a newer
 * bucket-7 row whose file does not exist, and a row in bucket 8. Opened on bucket 7, the activity
 * is expected to page through the four existing files, newest first. Tests then drive the menu
 * actions by id and check title, page and bar colours, share, delete, info, edit and up.
 */
package com.alroria.ub4android;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;

import com.alroria.ub4android.my.gallery.R;
import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.FullScreenImageGalleryActivity;
import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.ImageEditActivity;
import com.alroria.ub4android.my.gallery.gallery_edit_library.swatch.SwatchType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenImageGalleryActivityTest {
    /** Colours that the palette gives back unchanged. */
    private static final int[] COLOURS = {0xFFF80000, 0xFF00F800, 0xFF0000F8, 0xFFF8F800};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The album's files, newest first. */
    private final List<File> files = new ArrayList<>();
    private MediaStoreProvider provider;
    private FullScreenImageGalleryActivity activity;
    private ViewPager pager;

    private void menu(int id) {
        Screen.menu(activity, id);
    }

    @Before
    public void setUp() throws Exception {
        // Registered under "media", so MediaStore URIs reach this provider until tearDown shuts it
        // down.
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < COLOURS.length; i++) {
            File file = Screen.png(new File(folder.getRoot(), i + ".png"), 16, 16, COLOURS[i], COLOURS[i]);
            insert(file.getPath(), 7, i);
            // Each file is prepended, so files.get(k) is page k and has colour COLOURS[3 - k];
            // files.get(1) is 2.png in COLOURS[2].
            files.add(0, file);
        }
        // The newest bucket-7 row has no file. The album still shows 4 pages, not 5, and this row
        // survives every delete.
        insert(folder.getRoot() + "/gone.png", 7, 9);
        // The same file in bucket 8, with a later date, must not appear among bucket 7's pages.
        insert(files.get(0).getPath(), 8, 10);
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    private static void insert(String path, long bucket, long date) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DESCRIPTION, "about " + new File(path).getName());
        values.put(MediaStore.Images.Media.BUCKET_ID, bucket);
        values.put(MediaStore.Images.Media.DATE_ADDED, date);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void open(int position) {
        // album_id 7 selects the bucket and KEY_POSITION selects the page shown first.
        Intent intent = new Intent().putExtra("album", "A").putExtra("album_id", 7L).putExtra("KEY_POSITION", position);
        activity = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, intent).setup().get();
        pager = activity.findViewById(R.id.vp);
        settle();
    }

    /** Waits, as a person would, until every page shows its image on its background. */
    private void settle() {
        Screen.await(() -> {
            // A page counts as loaded once its background is set; at least one child is required
            // so an empty pager doesn't pass.
            for (int i = 0; pager.getAdapter() != null && i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getBackground() == null) {
                    return false;
                }
            }
            return pager.getChildCount() > 0;
        });
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The current page's image colour and background colour. */
    private int[] currentPage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The current page is the child whose left edge equals the pager's scroll offset.
            if (page.getLeft() == pager.getScrollX()) {
                ImageView image = page.findViewById(R.id.image);
                assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
                // Pixel (0, 0) is enough because every image is a single colour.
                return new int[]{((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0),
                        ((ColorDrawable) page.getBackground()).getColor()};
            }
        }
        throw new AssertionError("no current page");
    }

    private String snackbarText() {
        return Screen.snackbar(activity).getText().toString();
    }

    private int rows() {
        // Counts bucket 7 rows in the provider, including the row without a file.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.BUCKET_ID + " = 7", null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void browsesTheAlbumNewestFirstFromTheGivenPosition() {
        open(1);
        // Position 1 shows "2/4", since the title counts from 1 out of the four existing files.
        assertEquals("2/4", title());
        assertEquals(1, pager.getCurrentItem());
        // the second newest image, on a background of its colour
        assertArrayEquals(new int[]{COLOURS[2], COLOURS[2]}, currentPage());
    }

    @Test
    public void swipingRetitlesAndRecoloursTheBars() {
        open(0);
        pager.setCurrentItem(1);
        assertEquals("2/4", title());
        // Moving to a page recolours the status bar and toolbar with that image's colour.
        assertEquals(COLOURS[2], activity.getWindow().getStatusBarColor());
        assertEquals(COLOURS[2], ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void sharesTheCurrentFile() {
        open(2);
        menu(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        // The shared stream is the file URI of the page at position 2.
        assertEquals(Uri.fromFile(files.get(2)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void delete(int button) {
        menu(4);
        Screen.clickDialogButton(button);
        // After the last image is deleted the activity is finishing and there are no pages to wait
        // for.
        if (!activity.isFinishing()) {
            settle();
        }
    }

    @Test
    public void deletesTheCurrentImageAfterConfirming() {
        open(3);
        delete(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves all 5 bucket-7 rows; confirming removes exactly one row.
        assertEquals(5, rows());
        delete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows());
        assertEquals("1 image deleted", snackbarText());
        // the last page was deleted: the pager moves back one
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void deletingShowsTheImageThatTookThePlace() {
        open(1);
        delete(DialogInterface.BUTTON_POSITIVE);
        // Pages were colours 3, 2, 1, 0. Deleting colour 2 at position 1 leaves colour 1 at
        // position 1, titled "2/3".
        assertEquals("2/3", title());
        assertArrayEquals(new int[]{COLOURS[1], COLOURS[1]}, currentPage());
        pager.setCurrentItem(0);
        delete(DialogInterface.BUTTON_POSITIVE);
        // Deleting colour 3 at position 0 leaves colours 1 and 0, so colour 1 moves into position
        // 0.
        assertArrayEquals(new int[]{COLOURS[1], COLOURS[1]}, currentPage());
    }

    @Test
    public void deletingTheLastImageLeftClosesTheScreen() {
        open(0);
        for (int i = 0; i < COLOURS.length; i++) {
            delete(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(activity.isFinishing());
        // only the row whose file was already gone is left
        assertEquals(1, rows());
    }

    @Test
    public void infoShowsTheEntrysPathUntilDone() {
        open(1);
        menu(2);
        // Page 1 is 2.png, whose description is "about 2.png".
        assertEquals("about 2.png", snackbarText());
        View done = ((View) Screen.snackbar(activity).getParent()).findViewById(android.support.design.R.id.snackbar_action);
        // The snackbar's action dismisses it, so no snackbar remains.
        done.performClick();
        assertNull(Screen.snackbar(activity));
    }

    @Test
    public void editOpensTheEditorOnTheCurrentFile() {
        open(1);
        menu(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the current page's file path in the image_path_key extra.
        assertEquals(files.get(1).getPath(), edit.getStringExtra("image_path_key"));
    }

    @Test
    public void upLeavesTheScreen() {
        open(0);
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickColorFallsThroughInItsOrder() throws Exception {
        Method pick = FullScreenImageGalleryActivity.class.getDeclaredMethod("pickColor", Palette.class, SwatchType.class);
        pick.setAccessible(true);
        // pickColor is private, so it is reached by reflection on an activity that is only
        // constructed, with no lifecycle run.
        FullScreenImageGalleryActivity activity = Robolectric.buildActivity(FullScreenImageGalleryActivity.class).get();
        Screen.assertPicksInOrder((palette, type) -> {
            try {
                return (Integer) pick.invoke(activity, palette, type);
            } catch (ReflectiveOperationException e) {
                // Reflection failures become assertion errors, so the lambda needs no checked
                // exception.
                throw new AssertionError(e);
            }
        });
    }
}
