package com.telretix.turinggroovebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The earlier one-view layouts (GrooveViewV2 and its Beta1, Beta1Complete and Parity forms), each on its own engine, under a user's finger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class GrooveViewV2Test {
    private final List<View> shown = new ArrayList<>();

    @After public void close() throws Exception {
        for (View view : shown) {
            engine(view).shutdown();
            try { ((SecondaryLfo) field(view, "lfo2")).shutdown(); } catch (NoSuchFieldException none) {}
        }
    }

    /** A press on HAT 16 that jitters flips it once; a press on HAT DECAY that moves drags it along. */
    @Test public void buttonsActOncePerPressWhileSlidersFollowTheFinger() throws Exception {
        for (Class<? extends View> type : List.of(GrooveViewV2.class, GrooveViewV2Beta1.class, GrooveViewV2Beta1Complete.class, GrooveViewV2Parity.class)) {
            View view = show(type);
            GrooveEngine e = engine(view);
            boolean hat16 = e.hat16;
            RectF r = rect(view, "hat16");
            press(view, r.centerX(), r.centerY(), 1, 2, 1);
            assertNotEquals(type.getSimpleName(), hat16, e.hat16);
            r = rect(view, "hatDecay");
            press(view, r.left + r.width() * 0.1f, r.centerY(), r.width() * 0.7f);
            assertEquals(type.getSimpleName(), 0.8f, e.hatDecay, 0.02f);
        }
    }

    /** On the TURING page the upper edge of a track's LEN bar, where VAR's row ends beneath it, sets the length, not the variation. */
    @Test public void lengthBarTakesTouchesOnItsUpperEdge() throws Exception {
        for (Class<? extends View> type : List.of(GrooveViewV2.class, GrooveViewV2Beta1.class, GrooveViewV2Beta1Complete.class)) {
            View view = show(type);
            GrooveEngine e = engine(view);
            tap(view, rect(view, "turingNav"));
            RectF len = ((RectF[]) field(view, "length"))[0];
            float variation = e.variation[0];
            assertTrue(((RectF[]) field(view, "variation"))[0].contains(len.right - 2, len.top + 1));
            press(view, len.right - 2, len.top + 1);
            assertEquals(type.getSimpleName(), variation, e.variation[0], 0f);
            assertEquals(type.getSimpleName(), 32, e.length[0]);
        }
    }

    /** LFO 2 leaves a fader set while it is off, and gives the level it modulated back when its target moves on. */
    @Test public void secondLfoKeepsTheUsersLevelsAndRestoresTheTargetItLeaves() throws Exception {
        View view = show(GrooveViewV2Parity.class);
        GrooveEngine e = engine(view);
        tap(view, ((RectF[]) field(view, "nav"))[1]);
        RectF bass = ((RectF[]) field(view, "level"))[3];
        press(view, bass.centerX(), bass.top + bass.height() * 0.6f);
        float level = e.bassLevel;
        assertEquals(0.4f, level, 0.02f);
        Thread.sleep(300);
        assertEquals(level, e.bassLevel, 0f);

        tap(view, ((RectF[]) field(view, "nav"))[2]);
        tap(view, rect(view, "lfo2On"));
        for (long end = System.currentTimeMillis() + 5000; e.bassLevel == level && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertNotEquals(level, e.bassLevel, 0f);
        tap(view, rect(view, "lfo2Target"));
        for (long end = System.currentTimeMillis() + 5000; e.bassLevel != level && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals(level, e.bassLevel, 0f);
    }

    /** TMP on, the break's ROLL switched off, TMP off: ROLL is on again, as it was when TMP was pressed. */
    @Test public void tmpBringsBackTheBreakMacroSwitches() throws Exception {
        View view = show(GrooveViewV2Parity.class);
        BreakEngine br = engine(view).breakEngine;
        RectF[] nav = (RectF[]) field(view, "nav");
        tap(view, nav[3]);
        tap(view, rect(view, "brRoll"));
        assertTrue(br.macroRoll);
        tap(view, nav[1]);
        tap(view, rect(view, "tmp"));
        tap(view, nav[3]);
        tap(view, rect(view, "brRoll"));
        assertFalse(br.macroRoll);
        tap(view, nav[1]);
        tap(view, rect(view, "tmp"));
        assertTrue(br.macroRoll);
    }

    private View show(Class<? extends View> type) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = type.getConstructor(Context.class, GrooveEngine.class).newInstance(activity, new GrooveEngine());
        shown.add(view);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return draw(view);
    }

    private static View draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void tap(View view, RectF r) { press(view, r.centerX(), r.centerY()); }

    /** Down at (x, y), a move to x + each offset in turn, then up; the view is drawn again, as after a frame. */
    private static void press(View view, float x, float y, float... moves) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float dx : moves) view.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, x, y, 0));
        draw(view);
    }

    private static GrooveEngine engine(View view) throws Exception { return (GrooveEngine) field(view, "e"); }

    private static RectF rect(View view, String name) throws Exception { return (RectF) field(view, name); }

    private static Object field(View view, String name) throws Exception {
        Field f = view.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }
}
