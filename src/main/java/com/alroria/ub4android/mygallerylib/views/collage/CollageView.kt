package com.alroria.ub4android.mygallerylib.views.collage

import android.content.Context
import com.alroria.ub4android.my.gallery.gallery_edit_library.border.BorderImageView

/**
 * A sticker on the editor's image.
 */
class CollageView(context: Context) : BorderImageView(context)
