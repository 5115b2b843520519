package com.alroria.ub4android;

import android.content.Intent;
import android.net.Uri;

import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.FullScreenImageGalleryActivity;
import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.ImageEditActivity;
import com.alroria.ub4android.mygallerylib.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.buildActivity(FullScreenImageGalleryActivity.class, new Intent().putExtra("album_id", 1L)).setup();
        Robolectric.buildActivity(ImageEditActivity.class, new Intent().putExtra("image_path_key", "/x.jpg")).setup();
        Robolectric.buildActivity(EditActivity.class, new Intent().setData(Uri.parse("file:///x.jpg"))).setup();
    }
}
