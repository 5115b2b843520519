package com.alroria.ub4android.my.gallery.gallery_edit_library.model;

/**
 * One image of an album: its MediaStore id, its file (the DATA column) and the DESCRIPTION
 * column, which Info shows.
 */
public class MediaEntry {
    public final long id;
    public final String filePath;
    public final String description;

    public MediaEntry(long id, String filePath, String description) {
        this.id = id;
        this.filePath = filePath;
        this.description = description;
    }
}
