package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class MainActivityTest {
    @Test public void startsOnGrooveViewAndPlaysWhenStartIsTapped() throws Exception {
        CapturingAudioTrack.clear();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ViewGroup content = app.get().findViewById(android.R.id.content);
            GrooveViewV3 view = (GrooveViewV3) ((SafeInsetFrame) content.getChildAt(0)).getChildAt(0);
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            Field field = GrooveViewV3.class.getDeclaredField("start");
            field.setAccessible(true);
            RectF start = (RectF) field.get(view);
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, start.centerX(), start.centerY(), 0));
            Thread.sleep(1500);
            float[] pcm = CapturingAudioTrack.captured();
            assertTrue(CapturingAudioTrack.peak(pcm, 0, pcm.length) > 0.01f);
        } finally {
            app.pause().stop().destroy();
        }
    }
}
