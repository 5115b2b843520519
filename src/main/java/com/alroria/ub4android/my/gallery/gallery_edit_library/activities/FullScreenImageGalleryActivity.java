/*
 * Shows the images of one MediaStore album (bucket) as full-screen, swipeable pages, with a
 * toolbar for share, delete, edit and info. onCreate reads the album id and the starting page from
 * the intent, and each onStart runs LoadImagesTask. That task queries MediaStore off the main
 * thread, then fills imageList and rebuilds the ViewPager on the main thread. loadImage draws one
 * image with Picasso and stores its Palette in colors by page index. Page selection reads colors
 * to tint the status bar and action bar, and the menu actions all act on the pager's current item
 * in imageList.
 */
package com.alroria.ub4android.my.gallery.gallery_edit_library.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alroria.ub4android.my.gallery.R;
import com.alroria.ub4android.my.gallery.gallery_edit_library.adapter.FullScreenPagerAdapter;
import com.alroria.ub4android.my.gallery.gallery_edit_library.swatch.SwatchType;
import com.alroria.ub4android.my.gallery.gallery_edit_library.model.MediaEntry;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FullScreenImageGalleryActivity extends AppCompatActivity {

    /**
     * Set by updateScreenMetrics to the display's pixel size; both branches there give the full
     * width and height, so orientation does not change the values.
     */
    int screenWidth;
    int screenHeight;
    private ViewPager viewPager;
    private ArrayList<MediaEntry> imageList;
    private String albumName;
    private long albumId;
    /**
     * Both swatch preferences are assigned in onCreate: darkVibrant picks the status bar color,
     * and darkMuted picks the action bar and page background colors.
     */
    private SwatchType darkVibrantSwatch;
    private SwatchType darkMutedSwatch;
    private Toolbar toolbar;
    /**
     * Starts as the "KEY_POSITION" extra and is overwritten on every page selection, so the next
     * setUpViewPager, after a reload, returns to the page last shown.
     */
    private int initialPosition;
    private ProgressBar progressBar;
    /**
     * One Palette per page index. The array is empty until setUpViewPager sizes it to imageList,
     * and an entry stays null until that page's image has loaded and its Palette has been
     * generated.
     */
    private Palette[] colors = new Palette[0];
    /**
     * Columns fetched by LoadImagesTask; doInBackground reads index 0 (id), 2 (file path) and 3
     * (description) by position, so reordering this array changes what it reads.
     */
    private final String[] imageProjection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DESCRIPTION,
    };
    /**
     * On each page selection this records the position, sets the "n/total" title and applies that
     * page's stored palette, if one exists yet.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (viewPager != null) {
                viewPager.setCurrentItem(position);
                initialPosition = position;
                updateTitle(position);
                applyPaletteColors(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Recomputes the screen size from the orientation of the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateScreenMetrics(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_image_gallery);

        Intent intent = getIntent();
        if (intent == null) {
            //Close activity...
            finish();
        }


        //Init colors for toolbar.
        darkMutedSwatch = SwatchType.DARK_MUTED;
        darkVibrantSwatch = SwatchType.DARK_VIBRANT;

        // albumId is the MediaStore bucket id that LoadImagesTask filters on; it defaults to 0
        // when the extra is missing.
        albumName = intent.getStringExtra("album");
        albumId = intent.getLongExtra("album_id", 0);
        Log.d("FullScrImgGalActivity", "onCreate: 25");
        findViews();

        setSupportActionBar(toolbar);
        Log.d("FullScrImgGalActivity", "onCreate: 27");
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Looked up here because LoadImagesTask shows and hides this bar, and onStart, which
        // starts that task, runs after onCreate.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_image_select);
        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is absent, so the gallery then opens on the first
                // (newest) image.
                initialPosition = extras.getInt("KEY_POSITION");
            }
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 to 4 are the cases in onOptionsItemSelected. Share and Edit always sit in
        // the bar, while Delete and Info may move to the overflow menu.
        menu.add(Menu.NONE, 3, Menu.NONE, "Share").setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 4, Menu.NONE, "Delete").setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, 1, Menu.NONE, "EDIT").setIcon(R.drawable.ic_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, "Info").setIcon(R.drawable.ic_info_outline).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removePageChangeListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here return false, so the selection is reported as not consumed.
        boolean consumed = true;
        switch (item.getItemId()) {
            case 1:
                editCurrentImage();
                break;
            case 2:
                showImageInfo();
                break;
            case 3:
                shareCurrentImage();
                break;
            case 4:
                confirmDelete();
                break;
            // The up arrow enabled in onCreate behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start, including a return from the editor or share chooser and the direct call
        // after a delete, begins a fresh load on the thread pool, so the pager is rebuilt from
        // current MediaStore contents.
        new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each palette getter is given 0 as its "no such swatch" default, and this method returns -1
     * for a null type or when no usable color is found. Callers compare against -1.
     */
    private int pickColor(Palette palette, SwatchType type) {
        int vibrant = palette.getVibrantColor(0);
        int vibrantLight = palette.getLightVibrantColor(0);
        int vibrantDark = palette.getDarkVibrantColor(0);
        int muted = palette.getMutedColor(0);
        int mutedLight = palette.getLightMutedColor(0);
        int mutedDark = palette.getDarkMutedColor(0);

        if (type == null) {
            // Do a quick check, if the type is null
            return -1;
        }

        // Cases fall through to the next swatch type when no preferred color is set
        switch (type) {
            // Cases have no breaks. For example, DARK_VIBRANT with all three vibrant colors 0
            // falls into MUTED and tries muted, mutedLight and mutedDark next.
            case VIBRANT:
                if (vibrant != 0) {

                    return vibrant;
                }
            case LIGHT_VIBRANT:
                if (vibrantLight != 0) {

                    return vibrantLight;
                }
                if (vibrant != 0) {

                    return vibrant;
                }
            case DARK_VIBRANT:
                if (vibrantDark != 0) {

                    return vibrantDark;
                }
                if (vibrant != 0) {

                    return vibrant;
                }
                if (vibrantLight != 0) {

                    return vibrantLight;
                }

            case MUTED:
                if (muted != 0) {
                    return muted;
                }
                if (mutedLight != 0) {
                    return mutedLight;
                }
                if (mutedDark != 0) {
                    return mutedDark;
                }

                if (vibrant != 0) {
                    return vibrant;
                }
                if (vibrantLight != 0) {
                    return vibrantLight;
                }
                if (vibrantDark != 0) {
                    return vibrantDark;
                }

            // Reached only by its own type. MUTED, once all six colors are 0, falls through
            // LIGHT_MUTED and DARK_MUTED to default.
            case LIGHT_MUTED:
                if (mutedLight != 0) {
                    return mutedLight;
                }
                if (muted != 0) {
                    return muted;
                }
                if (mutedDark != 0) {
                    return mutedDark;
                }

                if (vibrant != 0) {
                    return vibrant;
                }
                if (vibrantLight != 0) {
                    return vibrantLight;
                }
                if (vibrantDark != 0) {
                    return vibrantDark;
                }

            // Example: with mutedDark 0 and muted non-zero, the result is muted. If every color is
            // 0, control falls into default and returns -1.
            case DARK_MUTED:
                if (mutedDark != 0) {
                    return mutedDark;
                }
                if (muted != 0) {
                    return muted;
                }
                if (mutedLight != 0) {
                    return mutedLight;
                }

                if (vibrant != 0) {
                    return vibrant;
                }
                if (vibrantLight != 0) {
                    return vibrantLight;
                }
                if (vibrantDark != 0) {
                    return vibrantDark;
                }

            default:
                return -1;
        }

    }

    /**
     * Runs from the Palette callback in loadImage. It stores the palette so applyPaletteColors can
     * use it when this page is selected, and paints the page layout with the dark-muted pick
     * unless none was found.
     */
    private void applyPaletteBackground(Palette palette, ViewGroup layout, int position) {
        int background = pickColor(palette, darkMutedSwatch);
        // Save the palette colors for later use
        colors[position] = palette;
        if (background != -1) {
            layout.setBackgroundColor(background);
        }
    }

    /**
     * Builds and shows a two-button AlertDialog; the listeners run when the matching button is
     * tapped.
     */
    private void showConfirmDialog(String titleToSet
            , int iconResId, String message, String positiveText
            , String negativeText, DialogInterface.OnClickListener onPositiveClickListener
            , DialogInterface.OnClickListener onNegativeClickListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleToSet);
        builder.setMessage(message);
        builder.setIcon(iconResId);
        builder.setPositiveButton(positiveText, onPositiveClickListener);
        builder.setNegativeButton(negativeText, onNegativeClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reads the default display through the application context. The orientation argument only
     * chooses between two identical divisions, so it has no effect on the stored values.
     */
    private void updateScreenMetrics(int orientation) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(getApplicationContext().WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = (orientation == Configuration.ORIENTATION_PORTRAIT) ? metrics.widthPixels / 1
                : metrics.widthPixels / 1;
        screenHeight = (orientation == Configuration.ORIENTATION_PORTRAIT) ? metrics.heightPixels / 1
                : metrics.heightPixels / 1;
        {
            Log.d("FullScrImgGalActivity", "orientationBasedUI: metrics.widthPixels " + metrics.widthPixels);
            Log.d("FullScrImgGalActivity", "orientationBasedUI: metrics.heightPixels " + metrics.heightPixels);

        }


    }

    /**
     * Formats the title from the adapter's page count. For example, position 2 of 10 pages shows
     * "3/10". Nothing changes while the list is empty.
     */
    private void updateTitle(int position) {
        if (viewPager != null && imageList.size() > 0) {
            // Update title...
            int sizeOfFragments = viewPager.getAdapter().getCount();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(String.format("%d/%d", (position + 1), sizeOfFragments));
            }
        }
    }

    /**
     * Uses the palette stored for this page, so nothing changes until that page's image has
     * loaded. setStatusBarColor exists only from Lollipop on, hence the version check.
     */
    private void applyPaletteColors(int position) {
        Palette palette = colors[position];
        if (palette != null) {
            int statusBackground = pickColor(palette, darkVibrantSwatch);
            if (statusBackground != -1 && android.os.Build.VERSION.SDK_INT >= android.os.Build
                    .VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(statusBackground);
            }

            int actionBarBackground = pickColor(palette, darkMutedSwatch);
            if (actionBarBackground != -1) {
                ColorDrawable cd = new ColorDrawable(actionBarBackground);
                getSupportActionBar().setBackgroundDrawable(cd);
            }
        }
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Runs after every load. It replaces the adapter and allocates a new colors array of matching
     * size, which drops palettes from earlier loads, and keeps one page loaded on each side of the
     * current one.
     */
    private void setUpViewPager() {
        Log.d("FullScrImgGalActivity", "setUpViewPager: imageList.size() " + imageList.size());
        viewPager.setOffscreenPageLimit(1);
        // Initialize the colors array with the same size as the image list
        colors = new Palette[imageList.size()];
        Log.d("FullScrImgGalActivity", "setUpViewPager: colors.length " + colors.length);
        FullScreenPagerAdapter adapter = new FullScreenPagerAdapter(this
                , imageList);

        viewPager.setAdapter(adapter);
        Log.d("FullScrImgGalActivity", "setUpViewPager: 23 ");
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Jumping to initialPosition comes after adding the listener so a change of page fires
        // onPageSelected. updateTitle is still called directly because staying on page 0 fires no
        // selection event.
        viewPager.setCurrentItem(initialPosition);
        Log.d("FullScrImgGalActivity", "setUpViewPager: 25 ");
        updateTitle(initialPosition);
    }

    /**
     * Called from onDestroy, so the pager stops calling back into this activity.
     */
    private void removePageChangeListener() {
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    /**
     * The positive button runs deleteCurrentImage; the negative button only dismisses the dialog.
     */
    private void confirmDelete() {
        showConfirmDialog("Delete"
                , R.drawable.delete
                , "Deleted permanently from phone memory. Are you sure...?"
                , "Delete"
                , "Cancel"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentImage();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Deletes the MediaStore row whose _ID matches the current entry, drops that entry from
     * imageList and refreshes the adapter. It then calls onStart, which starts a reload that later
     * rebuilds the pager again.
     */
    private void deleteCurrentImage() {
        ContentResolver contentResolver = getContentResolver();
        int currentItem = viewPager.getCurrentItem();
        int deletedImagesCount = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , MediaStore.Images.Media._ID + " =?", new String[]{imageList.get(currentItem).id + ""});
        Log.d("FullScrImgGalActivity", "deleteSingleImage: " + deletedImagesCount);
        imageList.remove(currentItem);
        viewPager.getAdapter().notifyDataSetChanged();
        onStart();
        String ending = "";
        // The wording is singular for exactly one row and plural otherwise. No snackbar appears
        // when zero rows were deleted, although the list entry has already been removed.
        if (deletedImagesCount > 0) {
            if (deletedImagesCount == 1) {
                ending = " image deleted";
            } else {
                ending = " images deleted";
            }
            Snackbar.make(viewPager, deletedImagesCount + ending, Snackbar.LENGTH_LONG).show();
        }

        // Check current image count. Change position of full screen images...
        if (imageList.isEmpty()) {
            //We finish current activity if there are no more images...
            Toast.makeText(this, deletedImagesCount + ending, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            if (currentItem == imageList.size()) {
                viewPager.setCurrentItem(currentItem - 1);

            } else {
                viewPager.setCurrentItem(currentItem);

            }
        }

    }

    /**
     * Sends the current image's file path as a file Uri with the "image/jpg" type through a
     * chooser titled "Share image using".
     */
    private void shareCurrentImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Options. Can be audio, image, text etc
        shareIntent.setType("image/jpg");

        //Get current image from viewPager
        String imageUrl = imageList.get(viewPager.getCurrentItem()).filePath;

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUrl)));
        startActivity(Intent.createChooser(shareIntent, "Share image using"));
    }

    /**
     * Shows the current entry's description until "Done" is tapped. The string concatenation turns
     * a null description into the text "null".
     */
    private void showImageInfo() {
        Snackbar.make(viewPager, "" + imageList.get(viewPager.getCurrentItem()).description, Snackbar.LENGTH_INDEFINITE)
                .setAction("Done", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the tapped action view; the snackbar itself is not dismissed here.
                        v.setVisibility(View.GONE);
                    }
                }).show();
    }

    /**
     * Passes the current file path under "image_path_key". When this activity restarts, onStart
     * reloads the list.
     */
    private void editCurrentImage() {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("image_path_key", imageList.get(viewPager.getCurrentItem()).filePath);
        startActivity(intent);
    }

    /**
     * For a non-empty path, shows the given progress bar and loads the file into imageView. On
     * success it builds a Palette from the displayed bitmap in the background and hands it to
     * applyPaletteBackground with this page's position. numOfColumns is not read.
     */
    public void loadImage(final ImageView imageView, final String imageUrl, int numOfColumns
            , final LinearLayout layout, final int position, final ProgressBar progressBar
    ) {
        if (!TextUtils.isEmpty(imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);

            Picasso.with(imageView.getContext()).load(new File(imageUrl)).error(R.drawable.error) // optional
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE) // optional
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                            progressBar.setVisibility(View.GONE);
                            // Following code is used getting image colors...
                            BitmapDrawable drawableColor = (BitmapDrawable) imageView.getDrawable();
                            Palette.from(drawableColor.getBitmap()).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    applyPaletteBackground(palette, layout, position);
                                }
                            });

                        }

                        @Override
                        public void onError() {
                            Log.d("FullScrImgGalActivity", "onError: fullScreenImageGalleryActivity imageUrl " +
                                    imageUrl);
                            progressBar.setVisibility(View.GONE);

                        }
                    });

        } else {
            //Clear the image for an empty url..
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Loads the album's images from the MediaStore database, newest first.
     */
    class LoadImagesTask extends AsyncTask {

        /**
         * Queries the bucket's images sorted by DATE_ADDED ascending and walks the cursor from
         * last to first, so imageList ends up newest first. Rows whose file no longer exists are
         * left out, and null is returned when the cursor is null.
         */
        @Override
        protected Object doInBackground(Object... params) {

            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
                    MediaStore.Images.Media.BUCKET_ID + " =?" // whereClause
                    , new String[]{albumId + ""} // whereArgs
                    , MediaStore.Images.Media.DATE_ADDED //"sortOder"
            );
            if (cursor != null) {
                // Sized to the row count as a capacity hint; skipped files make the list shorter.
                ArrayList<MediaEntry> mediaEntryList = new ArrayList<>(cursor.getCount());

                // Add elements in reverse order, since they will be displayed in reversed order as well.
                if (cursor.moveToLast()) {

                    do {
                        // Stops early and returns null if the worker thread has been interrupted.
                        if (Thread.interrupted()) {
                            return null;
                        }

                        long id = cursor.getLong(cursor.getColumnIndex(imageProjection[0]));
                        String filePath = cursor.getString(cursor.getColumnIndex(imageProjection[2]));
                        String description = cursor.getString(cursor.getColumnIndex(imageProjection[3]));

                        // Check if file exists in file system
                        if (new File(filePath).exists()) {
                            mediaEntryList.add(new MediaEntry(id, filePath, description));
                        }

                    } while (cursor.moveToPrevious());
                }

                cursor.close();
                return mediaEntryList;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object loaded) {
            // Null only before the first load. Later loads clear and refill the same list object,
            // here on the main thread that the adapter reads it on.
            if (loaded != null) {
                if (imageList == null) {
                    imageList = new ArrayList<>();
                }
                imageList.clear();
                imageList.addAll((ArrayList<MediaEntry>) loaded);
            }
            // Hides the spinner, recomputes the screen size for the current orientation, then
            // rebuilds the pager from imageList.
            progressBar.setVisibility(View.GONE);
            Log.d("FullScrImgGalActivity", "onCreate: before setUp ViewPager");
            //Update the screen metrics when user entered Full Screen Image Gallery.
            updateScreenMetrics(getResources().getConfiguration().orientation);
            setUpViewPager();
            Log.d("FullScrImgGalActivity", "onCreate: after setUp ViewPager");

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query starts, so the spinner shows while the
            // album loads.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
