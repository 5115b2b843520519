/*
 * Robolectric tests that drive EditActivity through its menus and dialogs, and through the
 * CropActivity it starts, on a PNG made fresh in a temporary folder. A test opens the image with
 * an ACTION_EDIT intent, waits for the crop view to have a crop rectangle, and answers the
 * "Require crop" dialog. It then checks the results: stickers added from a document picker or from
 * favourites kept in shared preferences, sticker drag, alpha and delete, rotation and flips,
 * resizing, and saving. Saving is checked through the activity's result and toast and through the
 * file read back. Saved images are sampled at fractions of their size, so the checks hold whatever
 * size the save produces.
 */
package com.alroria.ub4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alroria.ub4android.mygallerylib.R;
import com.alroria.ub4android.mygallerylib.activities.CropActivity;
import com.alroria.ub4android.mygallerylib.activities.EditActivity;
import com.alroria.ub4android.mygallerylib.views.collage.CollageView;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mediastore.MediaStoreProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /**
     * Opaque ARGB values compared with pixels read back from saved files.
     */
    private static final int RED = 0xFFF80000;
    private static final int BLUE = 0xFF0000F8;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** 40x20, red in the top left quarter, blue elsewhere. */
    private File image;
    /**
     * Kept so a test can drive the lifecycle further, as editHandsTheImageOnAndClosesWhenStopped
     * does with pause and stop.
     */
    private ActivityController<EditActivity> controller;
    private EditActivity activity;

    private void menu(int id) {
        Screen.menu(activity, id);
    }

    @Before
    public void setUp() throws Exception {
        // Recreated for every test in a new folder, so a save that overwrites it cannot leak into
        // another test.
        image = Screen.png(new File(folder.getRoot(), "image.png"), 40, 20, RED, BLUE);
    }

    private void start(Intent intent) {
        // setup() runs create through resume and makes the window visible, so menus and views
        // exist when the test continues.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Opens the image and answers "Require crop" with this button, Cancel by default. */
    private CropImageView open(Intent intent, int... button) {
        start(intent);
        CropImageView view = activity.findViewById(R.id.crop_image_view);
        // The crop rectangle appears only after the image has loaded asynchronously, and the
        // dialog title is checked only after that.
        Screen.await(() -> view.getCropRect() != null);
        assertEquals("Require crop", Screen.dialogTitle());
        Screen.clickDialogButton(button.length > 0 ? button[0] : DialogInterface.BUTTON_NEGATIVE);
        return view;
    }

    private CropImageView open(Uri uri) {
        return open(new Intent(Intent.ACTION_EDIT, uri));
    }

    /** Save as, OK in the path dialog (after typing path, if given), then the file saved. */
    private File saveAs(String path) {
        menu(R.id.save_as);
        Screen.await(() -> Screen.dialogTitle().equals("Save as"));
        // The dialog's view is the single EditText holding the proposed path.
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        if (path != null) {
            field.setText(path);
        }
        // The expected file is read from the field before OK, so with a null argument it is
        // whatever path the activity proposed.
        File file = new File(field.getText().toString());
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A successful save finishes the editor with RESULT_OK and the image URI as result data.
        Screen.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getImageUri(), shadowOf(activity).getResultIntent().getData());
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        return file;
    }

    /** Crops to the left half in the CropActivity that EditActivity started, and returns. */
    private void cropLeftHalfInCropActivity() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), started.getComponent().getClassName());
        // startActivity is only recorded under Robolectric, so the recorded intent is used to
        // build and run CropActivity here.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started).setup().get();
        // CropActivity's content view is its CropImageView, the first child of
        // android.R.id.content.
        CropImageView view = (CropImageView) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        Screen.await(() -> view.getCropRect() != null);
        // These touches are meant to shrink the crop window to the left half. Later checks depend
        // on that: 20 of 40 pixels for the main image and 5 of 10 for a sticker.
        Screen.touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        Screen.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight());
        // Id 1 is CropActivity's Crop item. It starts the asynchronous crop, and the completion
        // finishes the activity.
        crop.onOptionsItemSelected(new RoboMenuItem(1));
        Screen.await(crop::isFinishing);
    }

    @Test
    public void cropOnOpeningReplacesTheImage() {
        CropImageView view = open(new Intent(Intent.ACTION_EDIT, Uri.fromFile(image)), DialogInterface.BUTTON_POSITIVE);
        cropLeftHalfInCropActivity();
        // The left half of the 40x20 image measures 20x20.
        assertEquals(20, view.getCropRect().width());
        assertEquals(20, view.getCropRect().height());
    }

    @Test
    public void noImageOrAnUnknownSchemeCloses() {
        // With no data the editor shows invalid_image_path and closes. An http URI is a scheme it
        // doesn't know, giving unknown_file_location instead.
        start(new Intent());
        assertEquals(activity.getString(R.string.invalid_image_path), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        start(new Intent(Intent.ACTION_EDIT, Uri.parse("http://example/a.png")));
        assertEquals(activity.getString(R.string.unknown_file_location), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private ViewGroup stickers() {
        return activity.findViewById(R.id.editRL);
    }

    private void pick(Uri uri) {
        menu(R.id.add_image);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker is never run; receiveResult delivers uri as if the user had chosen it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Mark as favourite", Screen.dialogTitle());
    }

    private String favourites() {
        // Favourites live in one comma-joined string of URIs under this key; it reads null until
        // one is kept.
        return activity.getSharedPreferences("uri_prefs", 0).getString("uri_paths_key_4", null);
    }

    /** Add image: a 10x10 blue sticker, this button on "Mark as favourite", Cancel on "Require crop". */
    private Uri addSticker(int favourite) throws Exception {
        // The file is named after the button constant, so each call writes a distinct file and
        // URI.
        Uri sticker = Uri.fromFile(Screen.png(new File(folder.getRoot(), favourite + ".png"), 10, 10, BLUE, BLUE));
        pick(sticker);
        Screen.clickDialogButton(favourite);
        assertEquals("Require crop", Screen.dialogTitle());
        Screen.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        return sticker;
    }

    @Test
    public void addImageAddsAStickerAndMayKeepItAsAFavourite() throws Exception {
        open(Uri.fromFile(image));
        addSticker(DialogInterface.BUTTON_NEGATIVE);
        // Declining "Mark as favourite" leaves the preference unset.
        assertNull(favourites());
        Uri sticker = addSticker(DialogInterface.BUTTON_POSITIVE);
        assertEquals(sticker.toString(), favourites());
        // Stickers load asynchronously; this waits until each of the two shows its full 10-pixel
        // bitmap.
        for (int i = 0; i < 2; i++) {
            ImageView uncropped = (ImageView) stickers().getChildAt(i);
            Screen.await(() -> ((BitmapDrawable) uncropped.getDrawable()).getBitmap().getWidth() == 10);
        }

        // the favourite is offered in a grid; Crop adds the cropped image
        menu(R.id.add_image);
        // With a favourite stored, Add image shows it in a grid dialog.
        GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(3, grid.getNumColumns());
        // Chooses the first favourite; OK then starts CropActivity rather than adding the image
        // directly.
        grid.performItemClick(null, 0, 0);
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        cropLeftHalfInCropActivity();
        CollageView cropped = (CollageView) stickers().getChildAt(2);
        // The cropped left half of the 10-pixel sticker is 5 wide.
        assertEquals(5, ((BitmapDrawable) cropped.getDrawable()).getBitmap().getWidth());
        saveAs(null);
    }

    @Test
    public void favouritesAreStoredNewestFirstWithoutEmptyPieces() {
        open(Uri.fromFile(image));
        // A trailing comma would split off an empty last piece, which must not become a favourite.
        activity.getSharedPreferences("uri_prefs", 0).edit().putString("uri_paths_key_4", "file:///b,file:///a,").commit();
        menu(R.id.add_image);
        // Two entries, b and a; the empty piece is dropped.
        assertEquals(2, ((GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter().getCount());
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pick(Uri.parse("file:///c"));
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The new URI is put first, and the string is rewritten without the trailing comma.
        assertEquals("file:///c,file:///b,file:///a", favourites());
    }

    @Test
    public void stickersAreSelectedMovedTappedAndDeleted() throws Exception {
        open(Uri.fromFile(image));
        addSticker(DialogInterface.BUTTON_NEGATIVE);
        View view = stickers().getChildAt(0);
        SeekBar alpha = activity.findViewById(R.id.seekBar);
        View deleteButton = activity.findViewById(R.id.deleteTV_sticker);
        View target = activity.findViewById(R.id.deleteTV_sticker_2);

        // Touching down on a sticker selects it and shows the alpha seek bar.
        Screen.touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.VISIBLE, alpha.getVisibility());
        Screen.touch(view, MotionEvent.ACTION_MOVE, 25, 15);
        Screen.touch(view, MotionEvent.ACTION_UP, 25, 15);
        // The sticker keeps its offset from the finger, so a move of (20, 10), from (5, 5) to (25,
        // 15), leaves it at (20, 10).
        assertEquals(20, view.getX(), 0);
        assertEquals(10, view.getY(), 0);
        // The bar sets the selected sticker's alpha: progress 50 gives 0.5.
        alpha.setProgress(50);
        assertEquals(0.5f, view.getAlpha(), 0.001f);
        // A tap, down and up with no move, shows the delete button.
        Screen.tap(view);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        // Deleting only hides the sticker, so it stays in the container.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.GONE, deleteButton.getVisibility());
        assertEquals("Sticker deleted", ShadowToast.getTextOfLatestToast());

        addSticker(DialogInterface.BUTTON_NEGATIVE);
        // The new sticker is child 1 because the deleted one is still child 0, just GONE.
        view = stickers().getChildAt(1);
        // A long press starts a drag and shows the drop target.
        Screen.longPress(view);
        assertEquals(View.VISIBLE, target.getVisibility());
        Screen.drag(target, view, DragEvent.ACTION_DRAG_STARTED);
        // While a drag runs, the tap-to-delete button is hidden.
        assertEquals(View.GONE, deleteButton.getVisibility());
        Screen.drag(target, view, DragEvent.ACTION_DROP);
        Screen.drag(target, view, DragEvent.ACTION_DRAG_ENDED);
        // Dropping on the target hides the sticker and the alpha bar.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.GONE, alpha.getVisibility());
    }

    /** The saved image's colour at (fx, fy), in fractions of its size. */
    private static int colourAt(Bitmap bitmap, double fx, double fy) {
        // For a 40-pixel width, a fraction of 0.25 gives pixel 10; the int cast truncates.
        return bitmap.getPixel((int) (bitmap.getWidth() * fx), (int) (bitmap.getHeight() * fy));
    }

    @Test
    public void rotatesAndFlips() throws Exception {
        open(Uri.fromFile(image));
        menu(R.id.rotate);
        menu(R.id.flip_horizontally);
        menu(R.id.flip_vertically);
        Bitmap saved = Screen.read(saveAs(null));
        // a quarter turn clockwise takes the red corner to the top right, the flips to the bottom left
        assertEquals(RED, colourAt(saved, 0.36, 0.75));
        assertEquals(BLUE, colourAt(saved, 0.36, 0.25));
        assertEquals(BLUE, colourAt(saved, 0.64, 0.75));
    }

    @Test
    public void saveAsWritesTheFrameInTheFormatOfTheChosenPath() throws Exception {
        open(Uri.fromFile(image));
        // The leading bytes identify the format: the default path ends in .png and the later path
        // in .jpg.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P'}, Screen.magic(saveAs(null)));
        View frame = activity.findViewById(R.id.frameLayout);
        // The default path is the opened file itself, which is overwritten at the frame's size
        // rather than 40x20.
        Bitmap saved = Screen.read(image);
        assertEquals(frame.getWidth(), saved.getWidth());
        assertEquals(frame.getHeight(), saved.getHeight());
        // (0.25, 0.4) lies in the top-left quarter, which must still be red.
        assertEquals(RED, colourAt(saved, 0.25, 0.4));

        open(Uri.fromFile(image));
        // The folder "new" does not exist yet, so the save must create it; the .jpg extension
        // selects JPEG.
        File jpeg = saveAs(new File(folder.getRoot(), "new/copy.jpg").getPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Screen.magic(jpeg));
    }

    @Test
    public void saveAsFindsTheFileOfAContentUriOrFails() throws Exception {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues values = new ContentValues();
        // The row's DATA column points at the image, so the content URI resolves to that file.
        values.put(MediaStore.Images.Media.DATA, image.getPath());
        Uri row = provider.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        open(row);
        // Save as proposes the resolved file path, so the default path equals image.
        assertEquals(image, saveAs(null));
        assertEquals(RED, colourAt(Screen.read(image), 0.25, 0.4));

        // No row has id 99, so no file path can be resolved.
        start(new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        Screen.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        menu(R.id.save_as);
        Screen.await(activity::isFinishing);
        // With no path, saving fails with image_editing_failed and the editor closes.
        assertEquals(activity.getString(R.string.image_editing_failed), ShadowToast.getTextOfLatestToast());
        provider.shutdown();
    }

    @Test
    public void aCropErrorIsShownAndTheScreenStays() {
        CropImageView view = open(Uri.fromFile(image));
        // A failed CropResult goes straight to EditActivity's listener. The toast joins the
        // failure text and the exception message with ": ".
        activity.onCropImageComplete(view, new CropImageView.CropResult(new Exception("no room"), null));
        assertEquals(activity.getString(R.string.image_editing_failed) + ": no room", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cropOnlyCallsWriteAJpegToTheCallersUri() throws Exception {
        File output = new File(folder.getRoot(), "out.jpg");
        // crop=true with EXTRA_OUTPUT makes the editor write only a crop for the caller, without a
        // path dialog.
        open(new Intent(Intent.ACTION_EDIT, Uri.fromFile(image)).putExtra("crop", "true")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        RoboMenu options = new RoboMenu(activity);
        // The menu is built on a RoboMenu so item visibility can be read.
        activity.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.resize).isVisible());
        menu(R.id.save_as);
        Screen.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Screen.magic(output));
        // JPEG is lossy, so the packed colour, widened to a number, is compared within a delta
        // instead of exactly.
        assertEquals(RED, colourAt(Screen.read(output), 0.25, 0.4), 0x080808);
    }

    /** Opens the resize dialog and returns its width and height fields. */
    private EditText[] resizeFields() {
        menu(R.id.resize);
        // ImageResizer's vertical layout has the width field first and the height field second.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return new EditText[]{(EditText) fields.getChildAt(0), (EditText) fields.getChildAt(1)};
    }

    @Test
    public void resizeStartsAtTheCropSizeWithSidesSwappedWhenTurned() {
        open(Uri.fromFile(image));
        // Resize starts at the crop size. A quarter turn swaps the sides (40x20 to 20x40), and a
        // second turn swaps them back.
        String[] expected = {"40x20", "20x40", "40x20"};
        for (String size : expected) {
            EditText[] fields = resizeFields();
            assertEquals(size, fields[0].getText() + "x" + fields[1].getText());
            // Dismissed so the next dialog is the latest one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            menu(R.id.rotate);
        }
    }

    @Test
    public void resizeSavesAtTheChosenSize() throws Exception {
        open(Uri.fromFile(image));
        EditText[] fields = resizeFields();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fields[0].setText("wide");
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A field that is not a number keeps the dialog open, since the replaced OK listener does
        // not dismiss it.
        assertTrue(dialog.isShowing());
        fields[0].setText("30");
        fields[1].setText("15");
        Screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Bitmap saved = Screen.read(saveAs(null));
        // The save uses the chosen 30x15 rather than the frame's size.
        assertEquals(30, saved.getWidth());
        assertEquals(15, saved.getHeight());
    }

    @Test
    public void editHandsTheImageOnAndClosesWhenStopped() {
        open(Uri.fromFile(image));
        menu(R.id.edit);
        // Edit goes through a chooser, and the real edit intent is the chooser's EXTRA_INTENT.
        Intent edit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(image), edit.getData());
        assertEquals("image/*", edit.getType());
        // Only the two grant bits are compared, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                edit.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Once the image is handed to another app, stopping the editor finishes it.
        controller.pause().stop();
        assertTrue(activity.isFinishing());
    }
}
