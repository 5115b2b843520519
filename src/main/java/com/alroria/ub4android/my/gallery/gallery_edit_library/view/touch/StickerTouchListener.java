package com.alroria.ub4android.my.gallery.gallery_edit_library.view.touch;

import android.view.MotionEvent;
import android.view.View;

import com.alroria.ub4android.my.gallery.gallery_edit_library.ImageTouchListener;

/**
 * Drags a sticker with the finger; a tap (down and up with no move) calls onStickerClick.
 */
public abstract class StickerTouchListener extends ImageTouchListener {

    public abstract void onStickerClick(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        super.onTouch(view, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
            onStickerClick(view);
        }
        return true;
    }
}
