/*
 * Drives ImageEditActivity under Robolectric with native graphics, acting as the user through the
 * Screen helpers and checking views, dialogs, snackbars, toasts and saved files. Each test starts
 * from setUp, which writes a solid red image and a solid blue sticker into a temporary folder and
 * opens the activity on the image. Work that ends on the main looper is waited for by idling it,
 * so assertions come only after the looper has run. Stickers added through addSticker are read
 * back as the last child of the sticker layout.
 */
package com.alroria.ub4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.graphics.Palette;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alroria.ub4android.my.gallery.R;
import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.ImageEditActivity;
import com.alroria.ub4android.my.gallery.gallery_edit_library.border.BorderImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {
    /**
     * The image and sticker are filled with these colours, so tests compare pixels and backgrounds
     * against them.
     */
    private static final int RED = 0xFFF80000;
    private static final int BLUE = 0xFF0000F8;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImageEditActivity activity;

    /**
     * Sends the options item with this id and then idles the main looper; tests use 1 for ADD and
     * 2 for save.
     */
    private void menu(int id) {
        Screen.menu(activity, id);
    }
    private ViewGroup stickers;
    private Uri sticker;

    @Before
    public void setUp() throws Exception {
        // The same colour is passed for the corner and the rest, so every pixel of each PNG is one
        // colour.
        File image = Screen.png(new File(folder.getRoot(), "image.png"), 60, 40, RED, RED);
        sticker = Uri.fromFile(Screen.png(new File(folder.getRoot(), "sticker.png"), 20, 20, BLUE, BLUE));
        // setup() runs the activity through create, start and resume with the image path in the
        // extra the activity reads.
        activity = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent().putExtra("image_path_key", image.getPath())).setup().get();
        stickers = activity.findViewById(R.id.editRL);
        // The image loads asynchronously, so this waits until the layout's background is set,
        // which the first test shows is the image's palette colour.
        Screen.await(() -> activity.findViewById(R.id.ll).getBackground() != null);
    }

    private Intent nextStarted() {
        // Takes the next started intent from the queue, so a second call returns a later one, or
        // null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** ADD with no favourites, then the picker's result, as Android delivers it. */
    private View addSticker() {
        menu(1);
        Intent picker = nextStarted();
        // receiveResult delivers the picked sticker to the activity as an activity result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sticker));
        BorderImageView view = (BorderImageView) stickers.getChildAt(stickers.getChildCount() - 1);
        // The sticker's bitmap is decoded later, so this waits until its first pixel is blue.
        Screen.await(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == BLUE);
        return view;
    }

    private int snackbarColour() {
        // The snackbar's background sits on the text view's grandparent, the snackbar layout.
        return ((ColorDrawable) ((View) Screen.snackbar(activity).getParent().getParent()).getBackground()).getColor();
    }

    @Test
    public void opensTheImageOnItsPaletteColourWithTheBackgroundLocked() {
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.iv)).getDrawable() instanceof BitmapDrawable);
        assertEquals(RED, ((ColorDrawable) activity.findViewById(R.id.ll).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dummyLockLL).getVisibility());
        assertEquals("Background Image Locked", Screen.snackbar(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorRed), snackbarColour());
    }

    @Test
    public void theLockDecidesWhetherADragMovesTheBackground() {
        View frame = activity.findViewById(R.id.frameLayout);
        View image = activity.findViewById(R.id.iv);
        activity.findViewById(R.id.lock_unlock_IV).performClick();
        assertEquals("Background Image Unlocked", Screen.snackbar(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorBlue), snackbarColour());
        // Unlocked, a drag of (20, 40) from (10, 10) to (30, 50) moves the image from 0 to x 20, y
        // 40.
        Screen.touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        Screen.touch(frame, MotionEvent.ACTION_MOVE, 30, 50);
        assertEquals(20, image.getX(), 0);
        assertEquals(40, image.getY(), 0);

        // The second click locks again, so the next drag leaves x at 20.
        activity.findViewById(R.id.lock_unlock_IV).performClick();
        assertTrue(activity.findViewById(R.id.lock_unlock_IV).isSelected());
        Screen.touch(frame, MotionEvent.ACTION_DOWN, 30, 50);
        Screen.touch(frame, MotionEvent.ACTION_MOVE, 90, 90);
        assertEquals(20, image.getX(), 0);
    }

    @Test
    public void addPicksAStickerAndOffersItAsAFavourite() {
        // With no favourites stored, ADD goes straight to the document picker for images.
        menu(1);
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sticker));
        assertEquals(1, stickers.getChildCount());
        // A freshly picked sticker prompts to become a favourite; the positive button stores it.
        assertEquals("Mark as favourite", Screen.dialogTitle());
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // with a favourite saved, ADD offers it in a grid
        menu(1);
        AlertDialog grid = ShadowAlertDialog.getLatestAlertDialog();
        GridView gridView = (GridView) shadowOf(grid).getView();
        assertEquals(3, gridView.getNumColumns());
        assertEquals(1, gridView.getAdapter().getCount());
        // Clicking the only grid entry adds a second sticker from the favourite, and no picker
        // intent is started.
        gridView.performItemClick(null, 0, 0);
        assertEquals(2, stickers.getChildCount());
        assertNull(nextStarted());
        menu(1);
        // The grid dialog's positive button still opens the picker for a new sticker.
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted().getAction());
    }

    @Test
    public void favouritesAreReadFromTheStoredString() {
        // Each case pairs a stored favourites string with the grid size expected, or null when ADD
        // should open the picker: an empty string gives the picker, three comma-separated URIs
        // give three entries.
        String[][] cases = {{"", null}, {"content://a,content://b,content://c", "3"}};
        for (String[] c : cases) {
            // commit() writes synchronously, so the following ADD reads the new value.
            activity.getSharedPreferences("uri_prefs", 0).edit().putString("uri_paths_key_4", c[0]).commit();
            menu(1);
            if (c[1] == null) {
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted().getAction());
            } else {
                GridView gridView = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
                assertEquals(Integer.parseInt(c[1]), gridView.getAdapter().getCount());
                // Closes the grid before the next case opens another dialog.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
    }

    @Test
    public void touchingAStickerSelectsMovesAndTapsIt() {
        View view = addSticker();
        SeekBar alpha = activity.findViewById(R.id.seekBar);
        View deleteButton = activity.findViewById(R.id.deleteTV_sticker);
        // Touching down selects the sticker and shows the alpha slider.
        Screen.touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.VISIBLE, alpha.getVisibility());
        // Moving from (5, 5) to (15, 35) shifts the sticker by (10, 30) from 0, and since it
        // moved, the release does not show the delete button.
        Screen.touch(view, MotionEvent.ACTION_MOVE, 15, 35);
        Screen.touch(view, MotionEvent.ACTION_UP, 15, 35);
        assertEquals(10, view.getX(), 0);
        assertEquals(30, view.getY(), 0);
        assertEquals(View.GONE, deleteButton.getVisibility());
        // Progress 40 gives alpha 0.4 on the selected sticker.
        alpha.setProgress(40);
        assertEquals(0.4f, view.getAlpha(), 0.001f);

        // A tap without movement toggles the delete button: the first shows it, the second hides
        // it.
        Screen.tap(view);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        Screen.tap(view);
        assertEquals(View.GONE, deleteButton.getVisibility());
    }

    @Test
    public void aStickerIsDeletedByTheButtonOrByDroppingItOnTheTarget() {
        View first = addSticker();
        Screen.tap(first);
        activity.findViewById(R.id.deleteTV_sticker).performClick();
        // The button hides the sticker with GONE rather than removing it from the layout.
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deleteTV_sticker).getVisibility());
        assertEquals("Sticker deleted", ShadowToast.getTextOfLatestToast());

        View view = addSticker();
        View target = activity.findViewById(R.id.deleteTV_sticker_2);
        // A long press lifts the sticker, making it invisible, and shows the drop target.
        Screen.longPress(view);
        assertEquals(View.VISIBLE, target.getVisibility());
        // A drag that ends without a drop restores the sticker and hides the target.
        Screen.drag(target, view, DragEvent.ACTION_DRAG_STARTED);
        Screen.drag(target, view, DragEvent.ACTION_DRAG_ENDED);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, target.getVisibility());

        Screen.longPress(view);
        Screen.drag(target, view, DragEvent.ACTION_DRAG_STARTED);
        // Only a drop on the target deletes the sticker.
        Screen.drag(target, view, DragEvent.ACTION_DROP);
        Screen.drag(target, view, DragEvent.ACTION_DRAG_ENDED);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("Sticker deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheFrameAsAJpegAndCloses() throws Exception {
        addSticker();
        menu(2);
        assertFalse(activity.isFinishing());
        // The save finishes the activity only after a delay, so 500 ms of looper time must pass
        // first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "My Gallery").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals("ImageFile Saved in Gallery\n" + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // JPEG files begin with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Screen.magic(saved[0]));
        Bitmap bitmap = Screen.read(saved[0]);
        View frame = activity.findViewById(R.id.frameLayout);
        assertEquals(frame.getWidth(), bitmap.getWidth());
        assertEquals(frame.getHeight(), bitmap.getHeight());
        // the sticker sits at the top left, the image in the middle
        assertEquals(BLUE, bitmap.getPixel(10, 10), 0x0A0A0A);
        assertEquals(RED, bitmap.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), 0x0A0A0A);
    }

    @Test
    public void backUnsavedAsksBeforeLeaving() {
        // With the edit unsaved, back shows a red snackbar instead of finishing; its action
        // confirms and finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TextView text = Screen.snackbar(activity);
        assertEquals("Edited image not saved. Are you sure", text.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorRed), snackbarColour());
        ((View) text.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickSwatchColorFallsThroughInItsOrder() throws Exception {
        // pickSwatchColor and swatchType are private, so reflection reaches them.
        Method pick = ImageEditActivity.class.getDeclaredMethod("pickSwatchColor", Palette.class);
        pick.setAccessible(true);
        Field type = ImageEditActivity.class.getDeclaredField("swatchType");
        type.setAccessible(true);
        // For each swatch type and for null, Screen sets the type and calls the pick, checking
        // that the type's own family wins, the other family is the fallback, and none gives -1;
        // reflective failures become AssertionErrors because the lambda cannot throw checked
        // exceptions.
        Screen.assertPicksInOrder((palette, swatchType) -> {
            try {
                type.set(activity, swatchType);
                return (Integer) pick.invoke(activity, palette);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
