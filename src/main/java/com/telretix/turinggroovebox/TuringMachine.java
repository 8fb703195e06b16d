package com.telretix.turinggroovebox;

import java.util.Random;

/**
 * Turing machine sequencer.
 *
 * No timing, no tempo, no MIDI. Just mutable 32-bit patterns.
 * Trigger = bit 0.
 */
public class TuringMachine {

    private final Random random = new Random();
    private final int[] pattern = new int[MAX_STEPS];

    private int playhead = 0;
    private int lastIndex = -1;

    public static final int MAX_STEPS = 32;

    public TuringMachine() {
        for (int i = 0; i < MAX_STEPS; i++) {
            pattern[i] = random.nextInt();
        }
    }

    public synchronized int advance(float probability, float variation, int loopLen, boolean isFrozen) {
        return advance(probability, variation, loopLen, isFrozen, 0);
    }

    /**
     * Reads/mutates a zero-indexed step of the loop.
     * Offset shifts the read position back by that many steps.
     */
    public synchronized int advance(float probability, float variation, int loopLen, boolean isFrozen, int offset) {
        loopLen = sanitizeLength(loopLen);

        if (playhead >= loopLen) playhead = 0;
        int idx = Math.floorMod(playhead - offset, loopLen);
        lastIndex = idx;

        if (!isFrozen) {
            if (random.nextFloat() < variation) {
                int bitToFlip = 1 << random.nextInt(24);
                if (random.nextFloat() < 0.5f) bitToFlip |= 1 << random.nextInt(24);
                pattern[idx] = pattern[idx] ^ bitToFlip;
            }

            if (random.nextFloat() < probability) {
                pattern[idx] = pattern[idx] | 1;
            } else {
                pattern[idx] = pattern[idx] & ~1;
            }
        }

        int value = pattern[idx];
        playhead++;
        if (playhead >= loopLen) playhead = 0;
        return value;
    }

    public synchronized void randomize(float probability) {
        for (int i = 0; i < MAX_STEPS; i++) {
            pattern[i] = random.nextInt();
            if (random.nextFloat() < probability) {
                pattern[i] = pattern[i] | 1;
            } else {
                pattern[i] = pattern[i] & ~1;
            }
        }
        playhead = 0;
        lastIndex = -1;
    }

    public synchronized void eraseLastStep() {
        int idx = lastIndex >= 0 ? lastIndex : Math.max(0, playhead - 1);
        pattern[idx] = 0;
    }

    public synchronized int[] copyPattern() {
        int[] out = new int[MAX_STEPS];
        System.arraycopy(pattern, 0, out, 0, MAX_STEPS);
        return out;
    }

    public synchronized void restorePattern(int[] src) {
        if (src == null) return;
        System.arraycopy(src, 0, pattern, 0, Math.min(src.length, MAX_STEPS));
        playhead = 0;
        lastIndex = -1;
    }

    public synchronized void restorePatternKeepPlayhead(int[] src) {
        if (src == null) return;
        System.arraycopy(src, 0, pattern, 0, Math.min(src.length, MAX_STEPS));
    }

    public synchronized int getPlayhead() {
        return playhead;
    }

    public synchronized void setPlayhead(int step, int loopLen) {
        loopLen = sanitizeLength(loopLen);
        playhead = step % loopLen;
        if (playhead < 0) playhead += loopLen;
        lastIndex = -1;
    }

    public synchronized void resetPlayhead() {
        playhead = 0;
        lastIndex = -1;
    }

    private int sanitizeLength(int loopLen) {
        if (loopLen >= MAX_STEPS) return MAX_STEPS;
        return Math.max(1, Math.min(16, loopLen));
    }
}
