package com.alroria.ub4android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.R;
import android.support.v7.graphics.Palette;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import com.alroria.ub4android.my.gallery.gallery_edit_library.swatch.SwatchType;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Writes test images, waits for work that ends on the main looper, and acts as the user. */
public class Screen {

    /** A PNG of width x height, its top left quarter one colour and the rest another. */
    public static File png(File file, int width, int height, int corner, int rest) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 && y < height / 2 ? corner : rest);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Bitmap read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Runs the main looper, with real time for other threads, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    public static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    public static void clickDialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The text view of the snackbar on screen, once the one before it has gone. */
    public static TextView snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return newest(activity.getWindow().getDecorView(), null);
    }

    private static TextView newest(View view, TextView found) {
        if (view.getId() == R.id.snackbar_text) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = newest(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Sends a touch event at (x, y) in the view's own coordinates. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The palette of an image whose halves have these colours (ones the palette gives back unchanged). */
    public static Palette palette(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, x < 4 ? left : right);
            }
        }
        return Palette.from(bitmap).generate();
    }

    /**
     * Checks a swatch pick on palettes with a light vibrant and a dark muted colour, with one of
     * them, and with none: each type finds its own family first, then the other; none gives -1.
     */
    public static void assertPicksInOrder(BiFunction<Palette, SwatchType, Integer> pick) {
        int lightVibrant = 0xFFF88080;
        int darkMuted = 0xFF403838;
        Palette both = palette(lightVibrant, darkMuted);
        for (SwatchType type : SwatchType.values()) {
            boolean vibrant = type.name().endsWith("VIBRANT");
            assertEquals(type.name(), vibrant ? lightVibrant : darkMuted, (int) pick.apply(both, type));
            assertEquals(lightVibrant, (int) pick.apply(palette(lightVibrant, lightVibrant), type));
            assertEquals(darkMuted, (int) pick.apply(palette(darkMuted, darkMuted), type));
            assertEquals(-1, (int) pick.apply(palette(Color.WHITE, Color.WHITE), type));
        }
        assertEquals(-1, (int) pick.apply(both, null));
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** A long press: the sticker is lifted for dragging. */
    public static void longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    public static void drag(View target, View view, int action) {
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(view).build());
    }

    /** The file's first two bytes. */
    public static byte[] magic(File file) throws IOException {
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        return head;
    }
}
