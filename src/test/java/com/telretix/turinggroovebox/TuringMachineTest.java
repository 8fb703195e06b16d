/*
 * Tests TuringMachine on its own: a locked loop repeats, probability sets the trigger bit, the
 * playhead wraps inside clamped lengths, and erase clears the step just played.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import org.junit.Test;

public class TuringMachineTest {
    @Test public void lockedLoopRepeatsAndProbabilitySetsTheTriggerBit() {
        TuringMachine tm = new TuringMachine();
        int[] first = new int[8];
        // Probability 1 on unlocked steps sets bit 0, the trigger, on each of the 8 steps.
        for (int i = 0; i < 8; i++) first[i] = tm.advance(1f, 0f, 8, false);
        for (int v : first) assertEquals(1, v & 1);
        // Locked, the loop replays the same 8 values whatever the first two arguments are.
        for (int i = 0; i < 8; i++) assertEquals(first[i], tm.advance(0f, 1f, 8, true));
        for (int i = 0; i < 8; i++) assertEquals(0, tm.advance(0f, 0f, 8, false) & 1);
    }

    @Test public void loopLengthsClampAndPlayheadWraps() {
        TuringMachine tm = new TuringMachine();
        // -1 wraps to 7 in a loop of 8.
        tm.setPlayhead(-1, 8);
        assertEquals(7, tm.getPlayhead());
        tm.advance(0f, 0f, 8, true);
        assertEquals(0, tm.getPlayhead());
        tm.setPlayhead(20, 24); // lengths between 16 and 32 play 16 steps
        assertEquals(4, tm.getPlayhead());
        // Length 99 plays as 32 steps: 40 mod 32 = 8.
        tm.setPlayhead(40, 99);
        assertEquals(8, tm.getPlayhead());
    }

    @Test public void eraseClearsTheStepJustPlayed() {
        TuringMachine tm = new TuringMachine();
        tm.advance(1f, 0f, 4, false);
        tm.advance(1f, 0f, 4, false);
        tm.eraseLastStep();
        int[] p = tm.copyPattern();
        // The second advance played step 1; erase clears it and leaves step 0.
        assertEquals(0, p[1]);
        assertNotEquals(0, p[0]);
    }
}
