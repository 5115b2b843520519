/*
 * Shows a picture loaded from a file path passed in the launching intent, tints a container with a
 * colour taken from that picture's palette, and lets the user lay picked images over it as
 * stickers that can be moved, faded and deleted. The result is captured from a frame layout and
 * saved as a JPEG on external storage. selectedTag and selectedView are shared by the sticker
 * touch handler, the long-press runnable, the drag listener, the delete actions and the alpha seek
 * bar; they are how one sticker is chosen for each action. Picked document URIs can be stored in
 * shared preferences as favourites, and they are offered in a grid the next time a sticker is
 * added.
 */
package com.alroria.ub4android.my.gallery.gallery_edit_library.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alroria.ub4android.my.gallery.R;
import com.alroria.ub4android.my.gallery.gallery_edit_library.ImageTouchListener;
import com.alroria.ub4android.my.gallery.gallery_edit_library.swatch.SwatchType;
import com.alroria.ub4android.my.gallery.gallery_edit_library.util.ScreenUtils;
import com.alroria.ub4android.my.gallery.gallery_edit_library.border.BorderImageView;
import com.alroria.ub4android.my.gallery.gallery_edit_library.view.touch.StickerTouchListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ImageEditActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Chooses which palette colour pickSwatchColor tries first. Only this initializer assigns it
     * here, so VIBRANT order applies.
     */
    private SwatchType swatchType = SwatchType.VIBRANT;
    /**
     * One listener instance is attached to the background image in initViews, so all touches on
     * the background go through it.
     */
    private ImageTouchListener editorController = new ImageTouchListener();
    RelativeLayout editLayout;//holds the stickers the user adds
    /**
     * addStickerView increments this before using it, so the first sticker gets tag 2 and every
     * sticker tag is above 0; checks elsewhere treat selectedTag > 0 as "a sticker is selected".
     */
    int tagCounter = 1; //tag is given to each object on the edit layout so that each can be identified individually.
    /**
     * Starts at 0 and becomes -1 after a delete; both values fail the > 0 checks, so they mean
     * "nothing selected".
     */
    int selectedTag = 0;//Selected object on the edit layout is tracked with a variable.Later on actions that only applies for one sticker is done with the help of this variable.
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * longPressRunnable therefore runs there and can touch views.
     */
    final Handler longPressHandler = new Handler(); //long press is used to provide delete sticker action.
    private SeekBar seekBar; //Used to control alpha of the selected sticker
    private ImageView selectedView; //the current selected sticker on the edit layout
    private ImageView lockImageView; //lock unlock icon. Used to enable and disable editing of background image
    private LinearLayout dummyLockLayout; //When the background lock is enabled, this layout prevents edit on background image
    private ImageView deleteStickerView;//Drop target for deleting a sticker
    /**
     * Assigned in the instance initializer block further down, which runs while the activity is
     * constructed, before onCreate.
     */
    Runnable longPressRunnable; //runnable to run on the longPressHandler
    FrameLayout frameLayout; //Layout that is captured when saving the image
    /**
     * Set only after the JPEG was written without an exception; onBackPressed reads it to decide
     * whether to warn.
     */
    private boolean imageSaved = false; //Track if the current activity created a new file in the local storage
    /**
     * Starts false, but onCreate calls toggleLock once, so the screen opens with the background
     * locked.
     */
    private boolean locked = false; //Track if background moving is locked or not

    /**
     * Returns the first non-zero colour in a fixed order for swatchType: the preferred swatch,
     * then the rest of its family (vibrant or muted), then the other family. Every getter is given
     * 0 as its default, so 0 means "swatch absent". If none are present, or swatchType is null, it
     * returns -1. Example: DARK_MUTED on a palette with only a vibrant swatch checks dark muted,
     * muted and light muted (all 0), then returns the vibrant colour.
     */
    private int pickSwatchColor(Palette swatch) {

        //Predefined priority of swatch and choose anyone that is available
        int vibrantRgb = swatch.getVibrantColor(0);
        int lightVibrantRgb = swatch.getLightVibrantColor(0);
        int darkVibrantRgb = swatch.getDarkVibrantColor(0);
        int mutedRgb = swatch.getMutedColor(0);
        int lightMutedRgb = swatch.getLightMutedColor(0);
        int darkMutedRgb = swatch.getDarkMutedColor(0);

        // -1 is the "no colour found" result that applyPaletteColor checks for.
        int swatchColor = -1;
        if (swatchType != null) {


            switch (swatchType) {
                case VIBRANT:

                    if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    } else if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    }

                    break;

                // Order: light vibrant, vibrant, dark vibrant, then muted, light muted, dark
                // muted.
                case LIGHT_VIBRANT:

                    if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    } else if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    }

                    break;


                // Order: dark vibrant, vibrant, light vibrant, then the three muted swatches.
                case DARK_VIBRANT:

                    if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    } else if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    }


                    break;


                // Order: muted, light muted, dark muted, then vibrant, light vibrant, dark
                // vibrant.
                case MUTED:


                    if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    } else if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    }

                    break;


                // Order: light muted, muted, dark muted, then the three vibrant swatches.
                case LIGHT_MUTED:

                    if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    } else if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    }

                    break;

                // Order: dark muted, muted, light muted, then the three vibrant swatches.
                case DARK_MUTED:

                    if (darkMutedRgb != 0) {
                        swatchColor = darkMutedRgb;
                    } else if (mutedRgb != 0) {
                        swatchColor = mutedRgb;
                    } else if (lightMutedRgb != 0) {
                        swatchColor = lightMutedRgb;
                    } else if (vibrantRgb != 0) {
                        swatchColor = vibrantRgb;
                    } else if (lightVibrantRgb != 0) {
                        swatchColor = lightVibrantRgb;
                    } else if (darkVibrantRgb != 0) {
                        swatchColor = darkVibrantRgb;
                    }

                    break;
            }
        }

        return swatchColor;
    }

    /**
     * Views must be found before toggleLock, because toggleLock changes both lockImageView and
     * dummyLockLayout and anchors a snackbar on the lock icon. Its first call switches locked from
     * false to true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        toolbar = findViewById(R.id.toolbar);
        dummyLockLayout = findViewById(R.id.dummyLockLL);
        lockImageView = findViewById(R.id.lock_unlock_IV);
        toggleLock();
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews();
    }

    /**
     * Wires the background image, the drop target for deleting stickers and the alpha seek bar.
     * The background is loaded only when the intent carries a non-empty "image_path_key" extra;
     * otherwise the image stays empty and no palette colour is applied.
     */
    private void initViews() {
        ImageView imageView = findViewById(R.id.iv);
        imageView.setOnTouchListener(editorController);
        LinearLayout linearLayout = findViewById(R.id.ll);
        frameLayout = findViewById(R.id.frameLayout);
        editLayout = findViewById(R.id.editRL);
        deleteStickerView = findViewById(R.id.deleteTV_sticker_2);
        deleteStickerView.setOnDragListener(new StickerDragListener());
        if (getIntent() != null) {
            String path = getIntent().getStringExtra("image_path_key");
            if (path != null && !path.isEmpty()) {

                loadImage(imageView, path, ScreenUtils.getScreenWidth(imageView.getContext()), linearLayout);
            }
        }
        // Runs after the views are found. The sticker touch handler calls seekBar.setVisibility,
        // so this must be set up before any sticker can be touched.
        setupSeekBar();
    }

    /**
     * Picasso decodes the file off the main thread and calls back. On success the displayed bitmap
     * is read back and a Palette is generated from it asynchronously, then applyPaletteColor
     * colours container. On failure the error drawable is shown and the container keeps its
     * colour. An empty or null path clears the image instead.
     */
    public void loadImage(final ImageView iv, String imagePath, int screenWidth, final LinearLayout container) {
        if (!TextUtils.isEmpty(imagePath)) {
            Picasso.with(iv.getContext()).load(new File(imagePath)).error(R.drawable.error).placeholder(R.drawable.loading).into(iv, new Callback() {
                @Override
                public void onSuccess() {
                    // The cast assumes the ImageView's drawable is a BitmapDrawable here.
                    Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    applyPaletteColor(palette, container);
                                }
                            }
                    );


                }

                @Override
                public void onError() {

                }
            });
        } else {
            iv.setImageDrawable(null);
        }
    }

    /**
     * Leaves the background untouched when pickSwatchColor finds no swatch and returns -1.
     */
    private void applyPaletteColor(Palette swatch, ViewGroup targetLayout) {
        int swatchColor = pickSwatchColor(swatch);
        if (swatchColor != -1) {
            targetLayout.setBackgroundColor(swatchColor);
        }


    }

    public void dummyLockLLOnClick(View view) {
        //invoked to consume touch event when picture is locked
    }

    /**
     * Item ids 1 and 2 are the values onOptionsItemSelected switches on; they must stay in step.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //add menu icons
        menu.add(Menu.NONE, 1, Menu.NONE, "ADD").setIcon(R.drawable.ic_add_circle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, "SAVE").setIcon(R.drawable.ic_done_circle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * ADD opens the favourites grid when at least one URI is stored, and the system document
     * picker otherwise. SAVE saves after a delay. The home arrow goes through onBackPressed, so
     * the unsaved-image warning still applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       //check which icons are clicked
        boolean handled = true;
        switch (item.getItemId()) {
            case 2:
                saveImageDelayed();
                break;

            case 1:
                List<String> uriStrings = getSavedUris();
                if (uriStrings.size() > 0) {
                    showImagePickerDialog(uriStrings);
                } else {
                    openDocumentPicker();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * Static, so the caller passes the context used to look up the system vibrator. It vibrates
     * once for the given milliseconds only if the device reports having a vibrator.
     */
    private static void vibrate(final Context context, final long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        //Check if device has vibrator or not
        if (vibrator.hasVibrator()) {
            Log.v("Can Vibrate", "YES");

            vibrator.vibrate(milliseconds);
        } else {
            Log.v("Can Vibrate", "NO");

        }
    }

    /**
     * Even when nothing is selected and deleteSelectedSticker does nothing, the clicked icon is
     * still hidden.
     */
    public void onDeleteIVClick(View view) { //Onclick of delete icon
        deleteSelectedSticker();
        view.setVisibility(View.GONE);
    }

    public void onLockUnLockIVClick(View view) { //OnClick of background lock/unlock icon
        toggleLock();
    }

    /**
     * Builds a bordered sticker for the URI, tags it with the next counter value and gives it a
     * touch handler. Picasso loads the image into it asynchronously, and the sticker is appended
     * to editLayout, so it draws above earlier stickers. selectedTag moves to the new sticker, but
     * selectedView does not, so the seek bar keeps acting on the last touched sticker until this
     * one is touched.
     */
    private void addStickerView(Uri uri) {
        tagCounter++;
        final BorderImageView collageView = new BorderImageView(this);
        collageView.setTag(tagCounter);
        int paddingIn = (int) getResources().getDimension(R.dimen.collegeViewPadding);
        collageView.setPadding(paddingIn, paddingIn, paddingIn, paddingIn);

        collageView.setOnTouchListener(new StickerTouchListener() {
            @Override
            public void onStickerClick(View view) {
                Log.d("ImageEditActivity", "onClick: collageView ");
                View deleteTextView = findViewById(R.id.deleteTV_sticker);
                if (deleteTextView.getVisibility() == View.GONE) {
                    deleteTextView.setVisibility(View.VISIBLE);
                } else {
                    deleteTextView.setVisibility(View.GONE);
                }
                selectedTag = (int) view.getTag();

            }

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                Log.d("ImageEditActivity", "onTouch: collageView ");

                final int action = ev.getAction();
                // ANDing with the raw action keeps DOWN (0), UP (1) and MOVE (2) unchanged,
                // because they carry no pointer-index bits. A second finger's raw value 0x105
                // masks to 5 and matches no case, so it only reaches super.onTouch.
                switch (action & ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d("ImageEditActivity", "onTouch: 568978 ACTION_DOWN");
                        selectedTag = (int) view.getTag();
                        selectedView = ((ImageView) view);

                        seekBar.setVisibility(View.VISIBLE);
                        view.bringToFront();
                        // If the finger neither lifts nor moves within 500 ms, longPressRunnable
                        // starts the drag-to-delete. Any MOVE event, however small, cancels it.
                        longPressHandler.postDelayed(longPressRunnable, 500);


                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.d("ImageEditActivity", "onTouch: 568978 ACTION_UP");
                        longPressHandler.removeCallbacks(longPressRunnable);//remove the long press runnable for this stroke
                        selectedTag = (int) view.getTag();
                        break;

                    }
                    case MotionEvent.ACTION_MOVE: {
                        Log.d("ImageEditActivity", "onTouch: 568978 ACTION_MOVE");
                        longPressHandler.removeCallbacks(longPressRunnable);//user moved, remove long press runnable

                        break;
                    }
                }
                super.onTouch(view, ev);
                return true;
            }

        });

        Picasso.with(collageView.getContext()).load(uri).error(R.drawable.error)
                .placeholder(R.drawable.loading).into(collageView);
        editLayout.addView(collageView);
        selectedTag = (int) collageView.getTag();
    }


    //Allow sticker to be deleted by long press
    {
        // Acts only when a sticker is selected. It shows the drop target, starts a system drag
        // whose local state is the sticker view, and hides the sticker while it is being dragged.
        // StickerDragListener reads that local state and shows the sticker again when the drag
        // ends.
        longPressRunnable = new Runnable() {

            public void run() {
                Log.i("", "Long press!");

                if (selectedTag > 0) {


                    deleteStickerView.setVisibility(View.VISIBLE);
                    View borderImageView = editLayout.findViewWithTag(selectedTag);
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(borderImageView);
                    // The ClipData carries no content; the drop is resolved from selectedTag and
                    // the local state, not from clip data.
                    borderImageView.startDrag(ClipData.newPlainText("", ""), shadowBuilder, borderImageView, 0);
                    borderImageView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    //OnDragListener to handle sticker delete
    class StickerDragListener implements View.OnDragListener {

        /**
         * Normal and highlighted backgrounds for the drop target; the highlighted one is also
         * applied to the dragged sticker.
         */
        int backgroundRes, movingBackgroundRes;

        {
            movingBackgroundRes = R.drawable.frames_2__bg_shape_sticker_moving;
            backgroundRes = R.drawable.frames_2__bg_shape;
        }


        /**
         * Attached only to deleteStickerView. STARTED hides the tap-delete view and resets the
         * target's background; returning true keeps later events coming. ENTERED highlights the
         * target and the sticker, and EXITED undoes that, leaving the sticker's background
         * transparent. DROP deletes the sticker chosen by selectedTag rather than by the local
         * state, then hides the target. ENDED resets and hides the target, and shows the sticker
         * again unless it was deleted.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Handles each of the expected events
            View borderImageView = (View) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    findViewById(R.id.deleteTV_sticker).setVisibility(View.GONE);
                    Log.d("ImageEditActivity", "onDrag: ACTION_DRAG_STARTED");

                    deleteStickerView.setBackgroundResource(backgroundRes);
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d("ImageEditActivity", "onDrag: ACTION_DRAG_ENTERED");

                    // Highlight the delete target and the dragged sticker
                    deleteStickerView.setBackgroundResource(movingBackgroundRes);
                    borderImageView.setBackgroundResource(R.drawable.frames_2__bg_shape_sticker_moving);
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:

                    // Ignore the event
                    Log.d("ImageEditActivity", "onDrag: ACTION_DRAG_LOCATION");
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    Log.d("ImageEditActivity", "onDrag: ACTION_DRAG_EXITED");
                    // Reset the highlight
                    deleteStickerView.setBackgroundResource(backgroundRes);
                    borderImageView.setBackgroundColor(Color.TRANSPARENT);
                    return true;

                case DragEvent.ACTION_DROP:
                    Log.d("ImageEditActivity", "onDrag: ACTION_DROP");

                    deleteSelectedSticker();
                    deleteStickerView.setVisibility(View.GONE);
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    Log.d("ImageEditActivity", "onDrag: ACTION_DRAG_ENDED");
                    deleteStickerView.setBackgroundResource(backgroundRes);
                    deleteStickerView.setVisibility(View.GONE);

                    // Show the sticker again if it was not deleted
                    if (selectedTag > 0) {
                        View stickerView = editLayout.findViewWithTag(selectedTag);
                        stickerView.setVisibility(View.VISIBLE);
                        break;
                    }
                    return true;

                default:
                    break;
            }
            Log.d("ImageEditActivity", "onDrag: default");
            return true;
        }

    }


    /**
     * Formats the current time in the default locale as day name, day, month name and year, then
     * the 0–23 hour, minutes, seconds padded to four digits ("ssss") and an AM/PM marker. Because
     * it has one-second resolution, two calls within the same second give the same text.
     */
    private String getCurrentDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("EEE_d-MMM-yyyy_H:mm:ssss_a");
        Calendar cal = Calendar.getInstance();

        String str = dateFormat.format(cal.getTime());
        Log.d("ImageEditActivity", "getCurrentDateAndTime: date " + str);

        return str;
    }

    /**
     * Posts saveImage 500 ms later on the thread that handles the menu click.
     */
    private void saveImageDelayed() {
        //500 ms delay in saving image
        new Handler().postDelayed(new Runnable() {
            public void run() {
                saveImage();
            }
        }, 500);
    }

    /**
     * Captures frameLayout (background plus stickers) into a bitmap and writes it as a
     * full-quality JPEG named after the app name and the current time, in a folder with the app's
     * name at the external storage root. A failed write shows a toast and returns with imageSaved
     * still false. A successful write is sent to the media scanner so the gallery can index it,
     * marks the image as saved and finishes the activity.
     */
    private void saveImage() {
        frameLayout.buildDrawingCache();
        Bitmap bitmap = frameLayout.getDrawingCache();
        // The copy keeps the pixels after destroyDrawingCache on the next line frees the cache
        // bitmap.
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        frameLayout.destroyDrawingCache();

        //create a directory to write bitmap data
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.app_name);

        File dir = new File(sdcardPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, getResources().getString(R.string.app_name) + "_" + getCurrentDateTime() + ".jpg");
        // The second name has a different time only if the clock has moved into the next second.
        // Otherwise it is the same path, and FileOutputStream overwrites that file.
        if (file.exists()) {
            file = new File(dir, getResources().getString(R.string.app_name) + "_" + getCurrentDateTime() + ".jpg");
        }

        //Encode the file as a JPEG image.
        FileOutputStream outStream;

        try {
            outStream = new FileOutputStream(file);

		/* 100 to keep full quality of the image */
            bitmapCopy.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            outStream.close();


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "ImageFile not saved", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri1) {
            }
        });
        Toast.makeText(this, "ImageFile Saved in Gallery\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();

        imageSaved = true;

        // list() may return null. Then the loop below throws, the catch logs it, and the list
        // stays empty; both branches afterward finish the activity, whatever the count.
        String[] names = dir.list();
        Log.d("FramesActivity", "savePicToGallery: " + (names != null ? names.length : 0));

        ArrayList<String> filePathList = new ArrayList<>();
        try {
            for (String s : names) {
                filePathList.add(dir.getAbsolutePath() + File.separator + s);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filePathList.size() > 0) {
            finish();

        } else {
            finish();
        }


    }

    /**
     * Hides the sticker with GONE instead of removing it, so it stays in editLayout with its tag.
     * Clears both selection fields and hides the seek bar. Does nothing when no sticker is
     * selected.
     */
    private void deleteSelectedSticker() {
        if (selectedTag > 0) {
            View borderImageView = editLayout.findViewWithTag(selectedTag);
            borderImageView.setVisibility(View.GONE);
            selectedTag = -1;
            selectedView = null;
            seekBar.setVisibility(View.GONE);
            Toast.makeText(this, "Sticker deleted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress 0–100 maps straight to alpha, for example 40 → 0.4f. It starts at 100 (opaque) and
     * is not reset when another sticker is selected, so dragging it sets an absolute alpha on
     * whichever view is in selectedView.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (selectedView != null) {
                    float value = (float) progress / 100f;
                    selectedView.setAlpha(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // READ_REQUEST_CODE. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at all.

        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            if (resultData != null) {
                final Uri currentUri = resultData.getData();
                Log.i("ImageEditActivity", "Uri: " + currentUri.toString());
                // The sticker is added before the favourite prompt, so it appears whatever the
                // user answers.
                addStickerView(currentUri);
                showFavouriteDialog(currentUri);

            }
        }
    }

    /**
     * Ties openDocumentPicker to onActivityResult; any other request code is ignored there.
     */
    private static final int READ_REQUEST_CODE = 42;

    /**
     * Fires an intent to spin up the "file chooser" UI and select an image.
     */
    private void openDocumentPicker() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be opened as
        // a stream. That is the kind of URI saveUriToPrefs later asks a persistable read grant
        // for.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Once a save succeeded, back works normally. Otherwise a warning snackbar with a Close action
     * is shown and the device vibrates (50 ms in showSnackbar, then 100 ms here). Close hides its
     * button and calls the superclass back handler directly, skipping this check. Pressing back
     * again just repeats the warning.
     */
    @Override
    public void onBackPressed() {
        if (imageSaved) {
            super.onBackPressed();
        } else {
            showSnackbar("Edited image not saved. Are you sure", "Close", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    ImageEditActivity.super.onBackPressed();
                }
            });

            vibrate(this, 100);

        }
    }

    /**
     * Anchors a long red snackbar to editLayout with one action button and gives a short
     * vibration.
     */
    private void showSnackbar(String title, String actionButtonTitle, View.OnClickListener successClick) {
        Snackbar snackbar = Snackbar.make(editLayout, title, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorRed));
        snackbar.setAction(actionButtonTitle, successClick);

        snackbar.show();
        vibrate(this, 50);
    }


    /**
     * Favourites are kept as one comma-joined string under "uri_paths_key_4". "a,b" splits into
     * [a, b], a string with no comma gives a single-item list, and a missing or empty value gives
     * an empty list. Each call returns a new ArrayList.
     */
    private List<String> getSavedUris() {
        SharedPreferences prefs = getSharedPreferences("uri_prefs", MODE_PRIVATE);

        String uriPaths = prefs.getString("uri_paths_key_4", null);
        Log.d("ImageEditActivity", "getUrisFromSharedPref: uriPaths " + uriPaths);
        List<String> uriList;
        if (uriPaths != null && !uriPaths.isEmpty()) {
            if (uriPaths.contains(",")) {


                String[] uriStrings = uriPaths.split(",");
                //convert array to arraylist
                uriList = new ArrayList<String>(Arrays.asList(uriStrings));
                Log.d("ImageEditActivity", "getUrisFromSharedPref: uriList " + uriList);

            } else {

                uriList = new ArrayList<String>(Arrays.asList(uriPaths));
                Log.d("ImageEditActivity", "getUrisFromSharedPref: uriList2 " + uriList);

            }
        } else {
            uriList = new ArrayList<String>();
        }

        return uriList;
    }

    /**
     * Lays favourite URIs out in a three-column grid inside a dialog. Tapping a cell parses its
     * string back into a Uri, adds it as a sticker and closes the dialog, without asking about
     * favourites again. "Go to Gallery" opens the document picker instead.
     */
    private void showImagePickerDialog(final List<String> filePathList) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        GridView gridView = new GridView(this);
        alertDialog.setView(gridView);
        alertDialog.setTitle("Select image");
        alertDialog.setPositiveButton("Go to Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openDocumentPicker();
            }
        });

        // The dialog is created before the item listener is set, so the listener can capture it
        // and dismiss it.
        final AlertDialog dialog = alertDialog.create();
        gridView.setAdapter(new UriGridAdapter(this, filePathList));
        gridView.setNumColumns(3);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("ImageEditActivity", "onItemClick: gridView " + i);
                addStickerView(Uri.parse(filePathList.get(i)));
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * "Favourite" stores the URI through saveUriToPrefs; "Cancel" only closes. Marking the same
     * document twice stores it twice, because nothing checks for duplicates.
     */
    private void showFavouriteDialog(final Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Mark as favourite");
        alertDialog.setMessage("This ImageFile path will be saved as favourite. Next time no need to select from gallery.");
        alertDialog.setPositiveButton("Favourite", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveUriToPrefs(uri);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();


    }

    private void saveUriToPrefs(Uri uri) {
        // Keeps the right to read the picked document after a restart, when the favourite is used.
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Mode 0 is the same value as MODE_PRIVATE used in getSavedUris, so both read and write
        // the same file.
        SharedPreferences.Editor edit = getSharedPreferences("uri_prefs", 0).edit();

        String uriPaths = getSharedPreferences("uri_prefs", 0)
                .getString("uri_paths_key_4", null);

        if (uriPaths != null && !uriPaths.isEmpty()) {


            // Appends with a comma, for example "u1" plus u2 gives "u1,u2". getSavedUris splits on
            // commas, so each stored URI string must contain none.
            edit.putString("uri_paths_key_4", uriPaths + "," + uri.toString());
        } else {
            edit.putString("uri_paths_key_4", uri.toString());
        }
        // commit writes synchronously, so a getSavedUris call that follows sees the new value.
        edit.commit();
    }

    /**
     * getItem and getItemId return placeholders; the grid's click listener looks up the URI by
     * position in the same list passed in here.
     */
    public class UriGridAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;

        public UriGridAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(85, 85));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setLayoutParams(new GridView.LayoutParams(150, 150));
            Picasso.with(context).load(Uri.parse(items.get(position))).error(R.drawable.error)
                    .placeholder(R.drawable.loading).into(imageView);
            return imageView;
        }
    }


    /**
     * Shows the lock state in a long snackbar on the lock icon: red with "Locked" text when
     * locked, blue with "Unlocked" otherwise. The view is moved to the top, with a top margin of
     * the action bar's height only when getActionBar() returns one.
     */
    private void showLockSnackbar(boolean isLock) {
        Snackbar snackbar = Snackbar.make(lockImageView, isLock ? "Background Image Locked" : "Background Image Unlocked", Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(isLock ? R.color.colorRed : R.color.colorBlue));
        // The cast requires the snackbar view's layout params to be FrameLayout.LayoutParams.
        FrameLayout.LayoutParams snackbarLayoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        snackbarLayoutParams.gravity = Gravity.TOP;

        if(getActionBar()!=null){
            snackbarLayoutParams.topMargin = getActionBar().getHeight();
        }



        snackbarView.setLayoutParams(snackbarLayoutParams);

        snackbar.show();
        vibrate(this, 50);
    }

    /**
     * Flips locked and updates the icon's selected state and drawable. When locked,
     * dummyLockLayout is shown over the background, so touches reach its empty click handler
     * instead of the background's touch listener; when unlocked it is GONE. Each call also shows
     * the lock snackbar and vibrates.
     */
    private void toggleLock() { //Lock and unlock of background image
        locked = !locked;
        lockImageView.setSelected(locked);
        lockImageView.setImageResource(locked ? R.drawable.ic_lock_outline : R.drawable.ic_lock_open);
        dummyLockLayout.setVisibility(locked ? View.VISIBLE : View.GONE);
        showLockSnackbar(locked);

        if (locked) {
        }
    }


}
