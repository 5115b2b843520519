package com.alroria.ub4android.mygallerylib.views.listeners

import android.view.View
import com.alroria.ub4android.my.gallery.gallery_edit_library.view.touch.StickerTouchListener

/**
 * Drags a sticker with the finger; a tap calls onClick.
 */
abstract class TouchCallback : StickerTouchListener() {
	abstract fun onClick(view: View)
	
	override fun onStickerClick(view: View) = onClick(view)
}
