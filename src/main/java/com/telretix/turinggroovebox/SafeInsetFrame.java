/*
 * A dark frame layout whose bottom padding follows the system window inset but never drops below
 * 28 dp.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** Frame that pads its bottom by the system window inset, never less than a fixed fallback. */
public final class SafeInsetFrame extends FrameLayout {
    private final int fallbackBottom = dp(28);

    public SafeInsetFrame(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(8, 9, 11));
        setClipToPadding(true);
        setOnApplyWindowInsetsListener((v, insets) -> {
            int inset = insets.getSystemWindowInsetBottom();
            // Example: a 16 dp inset still pads 28 dp, while a 48 dp inset pads 48 dp. Insets are
            // returned unconsumed, so children still receive them.
            setPadding(0, 0, 0, Math.max(fallbackBottom, inset));
            return insets;
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for insets again on attach so the listener runs with current values.
        requestApplyInsets();
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
