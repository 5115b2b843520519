/*
 * Makes a view follow the finger in raw screen coordinates. ACTION_DOWN stores the offset from the
 * finger to the view and clears moved. Each ACTION_MOVE places the view at that offset from the
 * new finger point and sets moved, which StickerTouchListener reads on ACTION_UP.
 */
package com.alroria.ub4android.my.gallery.gallery_edit_library;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with the finger.
 */
public class ImageTouchListener implements View.OnTouchListener {
    private float offsetX;
    private float offsetY;
    /**
     * Whether the finger has moved since the last ACTION_DOWN.
     */
    protected boolean moved;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset stays constant during the drag: with the view at x 20 and the finger
                // at 25 it is -5, so the finger at 45 puts the view at 40.
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                view.setX(event.getRawX() + offsetX);
                view.setY(event.getRawY() + offsetY);
                break;
        }
        return true;
    }
}
