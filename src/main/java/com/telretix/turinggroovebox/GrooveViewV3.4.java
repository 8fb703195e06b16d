/*
 * Draws the panel for one of four modulation slots and reads and writes that slot's settings on
 * the shared engine object by slot index 0–3. drawLfo reads the slot through the getLfo* getters
 * and turns the values into label text. It stores each control's drawn bounds in the per-slot
 * RectF arrays and draws the controls into them. The setLfo* methods write values back into the
 * matching engine fields. In every getter and setter, indices 0, 1 and 2 pick their own fields and
 * any other index falls through to the fourth slot's fields.
 */
package com.telretix.turinggroovebox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

public final class GrooveViewV3 extends View {
    /** Motore audio controllato dalla View. */
    private final GrooveEngine e;

    private final int panel = Color.rgb(15, 17, 20);

    /**
     * Each of these RectF arrays holds one rectangle per slot index 0–3. drawLfo overwrites them
     * on every call, so they hold the bounds from the last time that slot was drawn.
     */
    private final RectF[] lfoOn = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoWave = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoRate = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoSync = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoTarget = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoDestination = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoEnv = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF[] lfoAmount = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};

    /**
     * A wave index outside 0–4 is clamped to the nearest end before lookup, so it never goes out
     * of bounds.
     */
    private final String[] waveNames = new String[]{"SIN", "TRI", "SAW", "SQR", "RND"};

    private final String[] rateNames = new String[]{"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};

    /**
     * This holds the same labels as rateNames, so the rate text is identical whether sync is on or
     * off.
     */
    private final String[] freeRateNames = new String[]{"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};

    /**
     * Target labels by index 0–6; drawLfo clamps out-of-range targets into this range.
     */
    private final String[] lfoTargets = new String[]{"HAT", "MAC A", "MAC B", "RES", "KICK", "TOM", "SAMPLES"};

    /**
     * n must be 0–3, because it indexes the four-entry rectangle arrays. The layout is measured
     * from r's right edge for the header row and from its left edge for the control row.
     */
    private void drawLfo(Canvas canvas, RectF r, int n) {
        panel(canvas, r);

        // A non-negative envelope source switches the whole slot to envelope mode, which changes
        // the title here and the sync label below.
        int env = getLfoEnvSource(n);
        title(canvas, r, (env >= 0 ? "ENV " : "LFO ") + (n + 1));

        boolean on = getLfoOn(n);
        boolean sync = getLfoSync(n);
        int wave = getLfoWave(n);
        int rate = getLfoRate(n);
        int target = getLfoTarget(n);
        int destination = getLfoDestination(n);
        float amount = getLfoAmount(n);

        lfoEnv[n].set(r.right - dp(132), r.top + dp(3), r.right - dp(78), r.top + dp(19));
        // For example, env -1 gives "ENV OFF", env 5 gives "K 4/4", and env 2 gives "ENV T3".
        String envLabel = env < 0 ? "ENV OFF" : (env == 5 ? "K 4/4" : "ENV T" + (env + 1));
        activeButton(canvas, lfoEnv[n], envLabel, env >= 0);

        lfoSync[n].set(r.right - dp(74), r.top + dp(3), r.right - dp(33), r.top + dp(19));
        // The sync flag keeps one meaning, but its wording depends on the mode: BEAT/TIME in
        // envelope mode, SYNC/FREE otherwise.
        activeButton(canvas, lfoSync[n], env >= 0 ? (sync ? "BEAT" : "TIME") : (sync ? "SYNC" : "FREE"), sync);

        lfoOn[n].set(r.right - dp(30), r.top + dp(3), r.right - dp(4), r.top + dp(19));
        activeButton(canvas, lfoOn[n], "ON", on);

        float gap = dp(1);
        // 11 dp is the 4 dp left margin, the 4 dp right margin and three 1 dp gaps. The last cell
        // ends at r.right - dp(4) rather than at a computed width, which absorbs any rounding.
        float w = (r.width() - dp(11)) / 4f;
        float y = r.top + dp(24);
        lfoWave[n].set(r.left + dp(4), y, r.left + dp(4) + w, y + dp(19));
        lfoRate[n].set(lfoWave[n].right + gap, y, lfoWave[n].right + gap + w, y + dp(19));
        lfoTarget[n].set(lfoRate[n].right + gap, y, lfoRate[n].right + gap + w, y + dp(19));
        lfoDestination[n].set(lfoTarget[n].right + gap, y, r.right - dp(4), y + dp(19));

        // The rate is clamped to 0–6 before indexing, whichever table the sync flag selects.
        String rateName = sync ? rateNames[Math.max(0, Math.min(rateNames.length - 1, rate))] : freeRateNames[Math.max(0, Math.min(freeRateNames.length - 1, rate))];
        button(canvas, lfoWave[n], waveNames[Math.max(0, Math.min(waveNames.length - 1, wave))]);
        button(canvas, lfoRate[n], rateName);
        button(canvas, lfoTarget[n], lfoTargets[Math.max(0, Math.min(lfoTargets.length - 1, target))]);
        button(canvas, lfoDestination[n], lfoDestinationName(target, destination));

        label(canvas, "AMT", r.left + dp(4), r.bottom - dp(14));
        lfoAmount[n].set(r.left + dp(29), r.bottom - dp(26), r.right - dp(4), r.bottom - dp(9));
        // The amount is stored as -1..1 and mapped onto 0..1 for the bipolar control: -1 gives 0,
        // 0 gives 0.5, 1 gives 1.
        bipolar(canvas, lfoAmount[n], clamp((amount + 1f) * 0.5f));
    }

    /**
     * A negative destination always gives "CV OFF". Target 0 has labels only for destinations 1,
     * 2, 3 and 5. Targets 1, 2 and 3 use a five-entry table for 1–5. Any other target, including
     * negatives, uses the last table. The empty string at index 0 is never returned, because of
     * the 1–5 range check.
     */
    private String turingCvLabel(int target, int destination) {
        if (destination < 0) return "CV OFF";
        if (target == 0) {
            if (destination == 1) return "CV>D";
            if (destination == 2) return "CV>BF";
            if (destination == 3) return "CV>DRV";
            if (destination == 5) return "CV>V";
            return "CV OFF";
        }
        if (target == 1) {
            String[] snare = new String[]{"", "CV>D", "CV>F", "CV>DRV", "CV>M", "CV>V"};
            return destination >= 1 && destination <= 5 ? snare[destination] : "CV OFF";
        }
        if (target == 2 || target == 3) {
            String[] tone = new String[]{"", "CV>D", "CV>T", "CV>H", "CV>M", "CV>V"};
            return destination >= 1 && destination <= 5 ? tone[destination] : "CV OFF";
        }
        String[] hat = new String[]{"", "CV>DMP", "CV>BRI", "CV>STR", "CV>POS", "CV>V"};
        return destination >= 1 && destination <= 5 ? hat[destination] : "CV OFF";
    }

    /**
     * Same index pattern in every getter: 0, 1 and 2 select their fields, and anything else reads
     * the fourth slot.
     */
    private boolean getLfoOn(int n) {
        if (n == 0) return e.lfoOn;
        if (n == 1) return e.lfo2On;
        if (n == 2) return e.lfo3On;
        return e.lfo4On;
    }

    private int getLfoWave(int n) {
        if (n == 0) return e.lfoWave;
        if (n == 1) return e.lfo2Wave;
        if (n == 2) return e.lfo3Wave;
        return e.lfo4Wave;
    }

    private int getLfoRate(int n) {
        if (n == 0) return e.lfoRate;
        if (n == 1) return e.lfo2Rate;
        if (n == 2) return e.lfo3Rate;
        return e.lfo4Rate;
    }

    private boolean getLfoSync(int n) {
        if (n == 0) return e.lfoSync;
        if (n == 1) return e.lfo2Sync;
        if (n == 2) return e.lfo3Sync;
        return e.lfo4Sync;
    }

    private int getLfoTarget(int n) {
        if (n == 0) return e.lfoTarget;
        if (n == 1) return e.lfo2Target;
        if (n == 2) return e.lfo3Target;
        return e.lfo4Target;
    }

    private int getLfoDestination(int n) {
        if (n == 0) return e.lfoDestination;
        if (n == 1) return e.lfo2Destination;
        if (n == 2) return e.lfo3Destination;
        return e.lfo4Destination;
    }

    private float getLfoAmount(int n) {
        if (n == 0) return e.lfoAmount;
        if (n == 1) return e.lfo2Amount;
        if (n == 2) return e.lfo3Amount;
        return e.lfo4Amount;
    }

    private int getLfoEnvSource(int n) {
        if (n == 0) return e.lfoEnvSource;
        if (n == 1) return e.lfo2EnvSource;
        if (n == 2) return e.lfo3EnvSource;
        return e.lfo4EnvSource;
    }

    /**
     * The setters store values without range checks; only setLfoAmount clamps.
     */
    private void setLfoEnvSource(int n, int value) {
        if (n == 0) { e.lfoEnvSource = value; return; }
        if (n == 1) { e.lfo2EnvSource = value; return; }
        if (n == 2) { e.lfo3EnvSource = value; return; }
        e.lfo4EnvSource = value;
    }

    private void setLfoOn(int n, boolean value) {
        if (n == 0) { e.lfoOn = value; return; }
        if (n == 1) { e.lfo2On = value; return; }
        if (n == 2) { e.lfo3On = value; return; }
        e.lfo4On = value;
    }

    private void setLfoWave(int n, int value) {
        if (n == 0) { e.lfoWave = value; return; }
        if (n == 1) { e.lfo2Wave = value; return; }
        if (n == 2) { e.lfo3Wave = value; return; }
        e.lfo4Wave = value;
    }

    private void setLfoRate(int n, int value) {
        if (n == 0) { e.lfoRate = value; return; }
        if (n == 1) { e.lfo2Rate = value; return; }
        if (n == 2) { e.lfo3Rate = value; return; }
        e.lfo4Rate = value;
    }

    private void setLfoSync(int n, boolean value) {
        if (n == 0) { e.lfoSync = value; return; }
        if (n == 1) { e.lfo2Sync = value; return; }
        if (n == 2) { e.lfo3Sync = value; return; }
        e.lfo4Sync = value;
    }

    private void setLfoTarget(int n, int value) {
        if (n == 0) { e.lfoTarget = value; return; }
        if (n == 1) { e.lfo2Target = value; return; }
        if (n == 2) { e.lfo3Target = value; return; }
        e.lfo4Target = value;
    }

    /**
     * Destinations 7–11 have fixed names whatever the target. Any other value is clamped to 0–6,
     * so 12 or more reads as "PAN" and negatives read as "PITCH". Target 4 and above, and negative
     * targets, use the last table, where "-" marks destinations with no name.
     */
    private String lfoDestinationName(int target, int destination) {
        if (destination == 7) return "MIX CUT";
        if (destination == 8) return "CH PITCH";
        if (destination == 9) return "OH PITCH";
        if (destination == 10) return "CR PITCH";
        if (destination == 11) return "RD PITCH";

        // The bounds here keep names[d] inside the seven-entry arrays.
        int d = Math.max(0, Math.min(6, destination));
        String[] names;
        if (target == 0) {
            names = new String[]{"PITCH", "DECAY", "FILTER", "DRIVE", "MORPH", "VCA", "PAN"};
        } else if (target == 1 || target == 2) {
            names = new String[]{"PITCH", "DECAY", "TIMBRE", "HARM", "MORPH", "VCA", "PAN"};
        } else if (target == 3) {
            names = new String[]{"PITCH", "DAMP", "BRIGHT", "STRUCT", "POSITION", "VCA", "PAN"};
        } else {
            names = new String[]{"PITCH", "DECAY", "-", "-", "-", "VCA", "PAN"};
        }
        return names[d];
    }

    /**
     * Scans forward from current + 1, wrapping modulo 12, and tries current itself last, at i =
     * 12. For example, current 11 tries 0 first. Java's % keeps the sign, so a negative current
     * below -1 yields negative candidates at first. If lfoDestinationAllowed rejects all twelve,
     * it falls back to 5.
     */
    private int nextLfoDestination(int target, int current) {
        for (int i = 1; i <= 12; i++) {
            int candidate = (current + i) % 12;
            if (lfoDestinationAllowed(target, candidate)) {
                return candidate;
            }
        }
        return 5;
    }

    private void setLfoDestination(int n, int value) {
        if (n == 0) { e.lfoDestination = value; return; }
        if (n == 1) { e.lfo2Destination = value; return; }
        if (n == 2) { e.lfo3Destination = value; return; }
        e.lfo4Destination = value;
    }

    private void setLfoAmount(int n, float value) {
        // The amount is clamped to -1..1 before storage, which is the range drawLfo's 0..1 mapping
        // expects.
        float v = Math.max(-1f, Math.min(1f, value));
        if (n == 0) { e.lfoAmount = v; return; }
        if (n == 1) { e.lfo2Amount = v; return; }
        if (n == 2) { e.lfo3Amount = v; return; }
        e.lfo4Amount = v;
    }

}
