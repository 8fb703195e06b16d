package com.telretix.turinggroovebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowCanvas;

/** A user's hand on the app's one view: draws it (which places its controls) and taps a control by its field name. */
final class Screen {
    final GrooveViewV3 view;

    Screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = (GrooveViewV3) ((SafeInsetFrame) content.getChildAt(0)).getChildAt(0);
    }

    Screen draw() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return this;
    }

    /** Whether the view, drawn now, writes that text (Robolectric's canvas keeps the texts drawn). */
    boolean shows(String text) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) if (drawn.getDrawnTextEvent(i).text.equals(text)) return true;
        return false;
    }

    GrooveEngine engine() throws Exception { return (GrooveEngine) field("e"); }

    Object field(String name) throws Exception {
        Field field = GrooveViewV3.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /** Taps the centre of the RectF field named, then redraws and runs the main looper. */
    Screen tap(String rect) throws Exception { return tap((RectF) field(rect)); }

    Screen tap(String rects, int index) throws Exception { return tap(((RectF[]) field(rects))[index]); }

    Screen tap(RectF r) {
        press(r);
        shadowOf(Looper.getMainLooper()).idle();
        return draw();
    }

    /** Presses and lifts a finger on the centre of r, leaving what the press posted to the main looper pending. */
    void press(RectF r) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }
}
