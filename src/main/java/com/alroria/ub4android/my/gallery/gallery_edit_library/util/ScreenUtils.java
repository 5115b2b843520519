/*
 * Reads the width from the context's display metrics.
 */
package com.alroria.ub4android.my.gallery.gallery_edit_library.util;

import android.content.Context;

public class ScreenUtils {

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
