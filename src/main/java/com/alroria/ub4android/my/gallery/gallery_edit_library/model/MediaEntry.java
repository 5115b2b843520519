package com.alroria.ub4android.my.gallery.gallery_edit_library.model;

/**
 * One image of an album: its MediaStore id, its file (title, from the DATA column) and the
 * DESCRIPTION column (path), which Info shows.
 */
public class MediaEntry {
    public final long id;
    public final String title;
    public final String path;

    public MediaEntry(long id, String title, String path) {
        this.id = id;
        this.title = title;
        this.path = path;
    }
}
