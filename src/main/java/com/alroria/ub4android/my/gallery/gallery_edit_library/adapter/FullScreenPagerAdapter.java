/*
 * Backs a ViewPager with one inflated page per MediaEntry. instantiateItem inflates a page, gives
 * its image view, progress bar and the entry's file path to the activity's loadImage, and adds the
 * page to the container. It returns the page itself as the key, so isViewFromObject compares by
 * identity and destroyItem can remove the key as a view. The list is kept by reference, so once
 * the caller changes it and calls notifyDataSetChanged, getCount and new pages follow.
 */
package com.alroria.ub4android.my.gallery.gallery_edit_library.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alroria.ub4android.my.gallery.R;
import com.alroria.ub4android.my.gallery.gallery_edit_library.activities.FullScreenImageGalleryActivity;
import com.alroria.ub4android.my.gallery.gallery_edit_library.model.MediaEntry;

import java.util.ArrayList;

/**
 * One page per image of the album; the activity's loadImage fills each page.
 */
public class FullScreenPagerAdapter extends PagerAdapter {
    private final FullScreenImageGalleryActivity activity;
    private final ArrayList<MediaEntry> images;

    public FullScreenPagerAdapter(FullScreenImageGalleryActivity activity, ArrayList<MediaEntry> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = (LinearLayout) LayoutInflater.from(activity)
                .inflate(R.layout.item_full_screen_image, container, false);
        ImageView imageView = page.findViewById(R.id.image);
        ProgressBar progressBar = page.findViewById(R.id.progress);
        activity.loadImage(imageView, images.get(position).filePath, 1, page, position, progressBar);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt after notifyDataSetChanged, so they show the list as it now is.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
