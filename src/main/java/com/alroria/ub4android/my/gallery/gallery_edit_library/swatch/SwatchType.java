package com.alroria.ub4android.my.gallery.gallery_edit_library.swatch;

/**
 * The palette swatch a colour is picked from first.
 */
public enum SwatchType {
    VIBRANT, LIGHT_VIBRANT, DARK_VIBRANT, MUTED, LIGHT_MUTED, DARK_MUTED
}
