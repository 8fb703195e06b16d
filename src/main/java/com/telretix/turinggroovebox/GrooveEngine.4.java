/*
 * Holds the live parameter set of a groove engine as public volatile fields that other threads can
 * set and read one by one. toggleTmp works as a two-press scratch memory. The first press copies
 * every parameter into a private Snapshot: mixer, voice, effects, Turing track, master Turing, LFO
 * and break engine settings, plus the clock position at that moment. The second press writes them
 * all back and re-phases the playheads if the transport has kept running in the same epoch. The
 * lock covers only the toggle; plain field writes from elsewhere are not held back by it.
 */
package com.telretix.turinggroovebox;

/**
 * Runs as a Runnable. Its settings are volatile, so a write from one thread, such as a control
 * thread, is seen by the next read on another without locking.
 */
public class GrooveEngine implements Runnable {

    /**
     * Optional and settable from outside. toggleTmp reads and writes it only when it is non-null
     * at the moment of each press.
     */
    public BreakEngine breakEngine;

    /**
     * Tempo captured and restored by toggleTmp along with every other parameter, so a tempo change
     * made during a scratch session is undone.
     */
    public volatile float bpm = 134f;
    public volatile float shuffle = 0.50f;
    public volatile int hat909Mode = 1;
    public volatile int ride909Mode = 0;
    public volatile boolean open909Enabled = true;
    public volatile boolean closed909Enabled = true;
    public volatile boolean ride909Enabled = false;
    public volatile int sample909Mask = 0b1011;
    public volatile float oneShotClosedLevel = 0.82f;
    public volatile float oneShotOpenLevel = 0.82f;
    public volatile float oneShotCrashLevel = 0.76f;
    public volatile float oneShotRideLevel = 0.76f;
    public volatile float oneShotClosedPitch = 0.50f;
    public volatile float oneShotOpenPitch = 0.50f;
    public volatile float oneShotCrashPitch = 0.50f;
    public volatile float oneShotRidePitch = 0.50f;
    public volatile float mini909Level = 0.80f;
    /**
     * When on, decayMacroValue is the macro's setting; both are saved and restored as a pair.
     */
    public volatile boolean decayMacroOn = false;
    public volatile float decayMacroValue = 0f;
    /**
     * True from the first toggleTmp press until the second; it tells toggleTmp which branch to
     * take.
     */
    public volatile boolean tmpActive = false;
    public volatile boolean dropActive = false;

    /**
     * The mute flags are part of the snapshot, so mutes set during a scratch session are lifted
     * again on restore.
     */
    public volatile boolean muteKickTom = false;
    public volatile boolean muteKick = false;
    public volatile boolean muteHat = false;
    public volatile boolean muteBass = false;
    public volatile boolean muteSynth = false;
    public volatile boolean muteChords = false;
    public volatile float kickLevel = 0.84f;
    public volatile int kickPitchSemitones = 0;
    public volatile float tomLevel = 0.55f;
    public volatile float hatLevel = 0.84f;
    public volatile float bassLevel = 0.76f;
    public volatile float synthLevel = 0.72f;
    public volatile float chordLevel = 0.70f;
    public volatile float mixerFilterHat = 0.50f;
    public volatile float mixerFilterMacroA = 0.50f;
    public volatile float mixerFilterMacroB = 0.50f;
    public volatile float mixerFilterResonator = 0.50f;
    public volatile float mixerFilterBreak = 0.50f;
    public volatile float kickTomBusLevel = 0.82f;
    public volatile boolean kickTuring = false;
    public volatile float filterKickTom = 0.50f;
    public volatile float bfGroove = 0.35f;
    public volatile float kickTomDrive = 0.10f;
    public volatile float kickDecay = 0.50f;
    public volatile float tomDecay = 0.50f;
    public volatile float kickClick = 0.28f;
    public volatile boolean offbeat909 = false;
    public volatile boolean hatBaseEnabled = true;
    public volatile boolean hat16 = false;
    public volatile float hatDecay = 0.62f;
    public volatile float hatDrive = 0.08f;
    public volatile float hatFilter = 0.50f;
    public volatile float hatResonance = 0.50f;
    public volatile float hatDelayWet = 0f;
    public volatile float hatDelayTime = 0.40f;

    /**
     * Several related fields share one declaration; each is still volatile on its own. Reading two
     * of them gives no promise that both come from the same write batch.
     */
    public volatile float filterBass = 0.5f, bassDecay = 0.45f, bassColor = 0.35f, bassDrive = 0.08f, bassResonance = 0.5f, bassFilterEnvAmount = 0.35f, bassNoise = 0f;
    public volatile float filterSynth = 0.5f, synthDecay = 0.48f, synthColor = 0.45f, synthDrive = 0.08f, synthResonance = 0.5f, synthFilterEnvAmount = 0.35f;
    public volatile int chordPitchSemitones = 0;
    public volatile float chordColor = 0.45f, chordDrive = 0.08f, chordReverbWet = 0.55f, chordRingMod = 0f, chordOsc2PitchSemitones = 0f, chordAttack = 0.35f, chordRelease = 0.55f;
    public volatile float chordFilter = 0.5f;
    public volatile float chordResonance = 0.4f;
    public volatile boolean chordDrivePost = false;

    public volatile float delayWet = 0.22f, delayTime = 0.25f, delayFeedback = 0.40f;
    public volatile boolean delaySync = true;
    public volatile float reverbWet = 0.05f, reverbDecay = 0.42f;
    public volatile boolean reverbFreeze = false;
    public volatile int reverbSource = 3;
    public volatile boolean fxSendHat = true;
    public volatile boolean fxSendBass = false;
    public volatile boolean fxSendSynth = true;
    public volatile boolean fxSendChords = true;
    public volatile boolean fxSendBreak = false;
    public volatile boolean dropBusEnabled = false;
    public volatile boolean breakRouteKickTom = false;
    public volatile boolean breakRouteHat = false;
    public volatile boolean breakRouteBass = false;
    public volatile boolean breakRouteSynth = false;
    public volatile boolean breakRouteChords = false;
    /**
     * Holds the captured state and is set only by toggleTmp. It is non-null only between a capture
     * and its matching restore.
     */
    private Snapshot tmpSnapshot;
    /**
     * Saved and restored with the rest of the state, so pitch moves made in scratch mode do not
     * survive the second press.
     */
    public volatile float globalPitchSemitones = 0f;

    /**
     * First call captures the whole engine state into a temporary snapshot; the second call
     * restores it, rolling the Turing playheads forward by the clock pulses elapsed meanwhile.
     */
    public synchronized void toggleTmp() {
        // A capture happens only when no snapshot is active; a second press never overwrites a
        // saved state.
        if (!tmpActive) {
            Snapshot s = new Snapshot();
            // Scalar fields are copied by value here. Only the pattern and event data below go
            // through the copy helpers, so later edits to the live arrays stay out of the
            // snapshot.
            s.bpm = bpm; s.shuffle = shuffle; s.drop = dropActive;
            s.muteKickTom = muteKickTom;
            s.muteKick = muteKick;
            s.muteHat = muteHat;
            s.muteBass = muteBass;
            s.muteSynth = muteSynth;
            s.muteChords = muteChords;
            s.kickLevel = kickLevel; s.kickPitchSemitones = kickPitchSemitones; s.tomLevel = tomLevel; s.hatLevel = hatLevel; s.bassLevel = bassLevel; s.synthLevel = synthLevel; s.chordLevel = chordLevel; s.kickTomBusLevel = kickTomBusLevel; s.mixerFilterHat = mixerFilterHat; s.mixerFilterMacroA = mixerFilterMacroA; s.mixerFilterMacroB = mixerFilterMacroB; s.mixerFilterResonator = mixerFilterResonator; s.mixerFilterBreak = mixerFilterBreak; s.kickTuring = kickTuring; s.filterKickTom = filterKickTom; s.bfGroove = bfGroove; s.kickTomDrive = kickTomDrive; s.kickDecay = kickDecay; s.tomDecay = tomDecay; s.kickClick = kickClick; s.offbeat909 = offbeat909; s.hatBaseEnabled = hatBaseEnabled; s.hat16 = hat16; s.hat909Mode = hat909Mode; s.ride909Mode = ride909Mode; s.sample909Mask = sample909Mask; s.open909Enabled = open909Enabled; s.closed909Enabled = closed909Enabled; s.ride909Enabled = ride909Enabled; s.hatDecay = hatDecay; s.hatDrive = hatDrive; s.hatFilter = hatFilter; s.hatResonance = hatResonance; s.hatDelayWet = hatDelayWet; s.hatDelayTime = hatDelayTime; s.mini909Level = mini909Level; s.oneShotClosedLevel = oneShotClosedLevel; s.oneShotOpenLevel = oneShotOpenLevel; s.oneShotCrashLevel = oneShotCrashLevel; s.oneShotRideLevel = oneShotRideLevel; s.oneShotClosedPitch = oneShotClosedPitch; s.oneShotOpenPitch = oneShotOpenPitch; s.oneShotCrashPitch = oneShotCrashPitch; s.oneShotRidePitch = oneShotRidePitch;
            s.filterBass = filterBass; s.bassDecay = bassDecay; s.bassColor = bassColor; s.bassDrive = bassDrive; s.bassResonance = bassResonance; s.bassFilterEnvAmount = bassFilterEnvAmount; s.bassNoise = bassNoise;
            s.filterSynth = filterSynth; s.synthDecay = synthDecay; s.synthColor = synthColor; s.synthDrive = synthDrive; s.synthResonance = synthResonance; s.synthFilterEnvAmount = synthFilterEnvAmount;
            s.chordPitchSemitones = chordPitchSemitones; s.chordColor = chordColor; s.chordDrive = chordDrive; s.chordReverbWet = chordReverbWet; s.chordRingMod = chordRingMod; s.chordOsc2PitchSemitones = chordOsc2PitchSemitones; s.chordAttack = chordAttack; s.chordRelease = chordRelease; s.chordFilter = chordFilter; s.chordResonance = chordResonance; s.chordDrivePost = chordDrivePost; s.breakRouteKickTom = breakRouteKickTom; s.breakRouteHat = breakRouteHat; s.breakRouteBass = breakRouteBass; s.breakRouteSynth = breakRouteSynth; s.breakRouteChords = breakRouteChords;
            s.delayWet = delayWet; s.delayTime = delayTime; s.delayFeedback = delayFeedback; s.delaySync = delaySync;
            s.reverbWet = reverbWet; s.reverbDecay = reverbDecay; s.reverbSource = reverbSource; s.reverbFreeze = reverbFreeze;
            s.dropBusEnabled = dropBusEnabled; s.fxSendHat = fxSendHat; s.fxSendBass = fxSendBass; s.fxSendSynth = fxSendSynth; s.fxSendChords = fxSendChords; s.fxSendBreak = fxSendBreak;
            s.globalPitchSemitones = globalPitchSemitones;
            s.bitcrush = bitcrush; s.airMackity = airMackity;
            s.beatRepeatOn = beatRepeatOn; s.beatRepeatDivision = beatRepeatDivision; s.beatRepeatMix = beatRepeatMix; s.dropFx = dropFx;
            s.decayMacroOn = decayMacroOn; s.decayMacroValue = decayMacroValue;

            // Each of the five per-track slots is saved side by side: the settings arrays, the
            // pattern copy and the current playhead index.
            for (int i = 0; i < 5; i++) {
                s.density[i] = density[i]; s.variation[i] = variation[i]; s.length[i] = length[i]; s.division[i] = division[i]; s.turingShift[i] = turingShift[i]; s.frozen[i] = frozen[i];
                // The pattern goes through copyPattern, not by reference, so the restore can hand
                // back the state as it was at capture even after the live pattern has changed.
                s.patterns[i] = turing[i].copyPattern();
                s.playhead[i] = turing[i].getPlayhead();
            }
            // These three phase markers record where the clock stood at capture. The restore uses
            // them to count how many pulses went by while scratch mode was on.
            s.phaseClockSerial = turingClockSerial;
            s.phaseTransportEpoch = transportEpoch;
            s.phaseTuringStep = turingStep;
            s.masterTuringOn = masterTuringOn; s.masterDensity = masterDensity; s.masterVariation = masterVariation; s.masterAmount = masterAmount; s.masterLength = masterLength; s.masterFrozen = masterFrozen;
            s.masterTarget = masterTarget;
            // The master Turing gets the same pattern-plus-playhead treatment as the five tracks,
            // but its phase roll on restore uses raw clock pulses, not a per-track division.
            s.masterPattern = masterTuring.copyPattern();
            s.masterPlayhead = masterTuring.getPlayhead();
            s.lfoOn = lfoOn; s.lfoSync = lfoSync; s.lfoWave = lfoWave; s.lfoRate = lfoRate; s.lfoTarget = lfoTarget; s.lfoDestination = lfoDestination; s.lfoAmount = lfoAmount;
            s.lfo2On = lfo2On; s.lfo2Sync = lfo2Sync; s.lfo2Wave = lfo2Wave; s.lfo2Rate = lfo2Rate; s.lfo2Target = lfo2Target; s.lfo2Destination = lfo2Destination; s.lfo2Amount = lfo2Amount;
            s.lfo3On = lfo3On; s.lfo3Sync = lfo3Sync; s.lfo3Wave = lfo3Wave; s.lfo3Rate = lfo3Rate; s.lfo3Target = lfo3Target; s.lfo3Destination = lfo3Destination; s.lfo3Amount = lfo3Amount;
            s.lfo4On = lfo4On; s.lfo4Sync = lfo4Sync; s.lfo4Wave = lfo4Wave; s.lfo4Rate = lfo4Rate; s.lfo4Target = lfo4Target; s.lfo4Destination = lfo4Destination; s.lfo4Amount = lfo4Amount;
            s.lfoEnvSource = lfoEnvSource; s.lfo2EnvSource = lfo2EnvSource; s.lfo3EnvSource = lfo3EnvSource; s.lfo4EnvSource = lfo4EnvSource;

            // Break engine state, including its event buffer.
            if (breakEngine != null) {
                // Break engine fields are read straight off the object. The macro pitch, roll,
                // reverse and chop values are saved here too.
                s.brEnabled = breakEngine.enabled; s.brMuted = breakEngine.muted; s.brFrozen = breakEngine.frozen;
                s.brDensity = breakEngine.density; s.brVariation = breakEngine.variation; s.brLength = breakEngine.length;
                s.brPitch = breakEngine.macroPitch; s.brRoll = breakEngine.macroRoll; s.brReverse = breakEngine.macroReverse; s.brChop = breakEngine.macroChop; s.brMacroRandom = breakEngine.macroRandom; s.brMacroAmount = breakEngine.macroAmount;
                s.brDivision = breakEngine.division; s.brLevel = breakEngine.level; s.brPreLevel = breakEngine.preLevel; s.brSliceLevel = breakEngine.sliceLevel; s.brDrive = breakEngine.inputDrive; s.brCutoff = breakEngine.cutoff; s.brReso = breakEngine.resonance; s.brCoupling = breakEngine.coupling; s.brBipolar = breakEngine.resonanceGain; s.brReverb = breakEngine.reverbWet;
                s.brEvents = breakEngine.snapshotEvents();
            }

            // The flag is set only after the snapshot is fully built. A restore therefore never
            // finds tmpActive true with a half-filled snapshot in tmpSnapshot.
            tmpSnapshot = s;
            tmpActive = true;
        } else if (tmpSnapshot != null) {
            Snapshot s = tmpSnapshot;
            // Scalars go back first and in the same order they were captured. Because these are
            // separate volatile writes, code that reads fields without holding this lock can see a
            // mix of old and restored values while this runs.
            bpm = s.bpm; shuffle = s.shuffle; dropActive = s.drop;
            muteKickTom = s.muteKickTom;
            muteKick = s.muteKick;
            muteHat = s.muteHat;
            muteBass = s.muteBass;
            muteSynth = s.muteSynth;
            muteChords = s.muteChords;
            kickLevel = s.kickLevel; kickPitchSemitones = s.kickPitchSemitones; tomLevel = s.tomLevel; hatLevel = s.hatLevel; bassLevel = s.bassLevel; synthLevel = s.synthLevel; chordLevel = s.chordLevel; kickTomBusLevel = s.kickTomBusLevel; mixerFilterHat = s.mixerFilterHat; mixerFilterMacroA = s.mixerFilterMacroA; mixerFilterMacroB = s.mixerFilterMacroB; mixerFilterResonator = s.mixerFilterResonator; mixerFilterBreak = s.mixerFilterBreak; kickTuring = s.kickTuring; filterKickTom = s.filterKickTom; bfGroove = s.bfGroove; kickTomDrive = s.kickTomDrive; kickDecay = s.kickDecay; tomDecay = s.tomDecay; kickClick = s.kickClick; offbeat909 = s.offbeat909; hatBaseEnabled = s.hatBaseEnabled; hat16 = s.hat16; hat909Mode = s.hat909Mode; ride909Mode = s.ride909Mode; sample909Mask = s.sample909Mask; open909Enabled = s.open909Enabled; closed909Enabled = s.closed909Enabled; ride909Enabled = s.ride909Enabled; hatDecay = s.hatDecay; hatDrive = s.hatDrive; hatFilter = s.hatFilter; hatResonance = s.hatResonance; hatDelayWet = s.hatDelayWet; hatDelayTime = s.hatDelayTime; mini909Level = s.mini909Level; oneShotClosedLevel = s.oneShotClosedLevel; oneShotOpenLevel = s.oneShotOpenLevel; oneShotCrashLevel = s.oneShotCrashLevel; oneShotRideLevel = s.oneShotRideLevel; oneShotClosedPitch = s.oneShotClosedPitch; oneShotOpenPitch = s.oneShotOpenPitch; oneShotCrashPitch = s.oneShotCrashPitch; oneShotRidePitch = s.oneShotRidePitch;
            filterBass = s.filterBass; bassDecay = s.bassDecay; bassColor = s.bassColor; bassDrive = s.bassDrive; bassResonance = s.bassResonance; bassFilterEnvAmount = s.bassFilterEnvAmount; bassNoise = s.bassNoise;
            filterSynth = s.filterSynth; synthDecay = s.synthDecay; synthColor = s.synthColor; synthDrive = s.synthDrive; synthResonance = s.synthResonance; synthFilterEnvAmount = s.synthFilterEnvAmount;
            chordPitchSemitones = s.chordPitchSemitones; chordColor = s.chordColor; chordDrive = s.chordDrive; chordReverbWet = s.chordReverbWet; chordRingMod = s.chordRingMod; chordOsc2PitchSemitones = s.chordOsc2PitchSemitones; chordAttack = s.chordAttack; chordRelease = s.chordRelease; chordFilter = s.chordFilter; chordResonance = s.chordResonance; chordDrivePost = s.chordDrivePost; breakRouteKickTom = s.breakRouteKickTom; breakRouteHat = s.breakRouteHat; breakRouteBass = s.breakRouteBass; breakRouteSynth = s.breakRouteSynth; breakRouteChords = s.breakRouteChords;
            delayWet = s.delayWet; delayTime = s.delayTime; delayFeedback = s.delayFeedback; delaySync = s.delaySync;
            reverbWet = s.reverbWet; reverbDecay = s.reverbDecay; reverbSource = s.reverbSource; reverbFreeze = s.reverbFreeze;
            dropBusEnabled = s.dropBusEnabled; fxSendHat = s.fxSendHat; fxSendBass = s.fxSendBass; fxSendSynth = s.fxSendSynth; fxSendChords = s.fxSendChords; fxSendBreak = s.fxSendBreak;
            globalPitchSemitones = s.globalPitchSemitones;
            bitcrush = s.bitcrush; airMackity = s.airMackity;
            beatRepeatOn = s.beatRepeatOn; beatRepeatDivision = s.beatRepeatDivision; beatRepeatMix = s.beatRepeatMix; dropFx = s.dropFx;
            decayMacroOn = s.decayMacroOn;
            decayMacroValue = s.decayMacroValue;

            // Settings arrays are restored before the playhead math below. That math reads
            // s.length and s.division from the snapshot, not the live values, so the roll follows
            // the restored track shape.
            for (int i = 0; i < 5; i++) {
                // The stored shift is passed through normalizeTuringShift against the freshly
                // restored length, because the shift must match the length that is now in force.
                density[i] = s.density[i]; variation[i] = s.variation[i]; length[i] = s.length[i]; division[i] = s.division[i]; turingShift[i] = normalizeTuringShift(s.turingShift[i], length[i]); frozen[i] = s.frozen[i];
                // The pattern goes back first while the live playhead is kept. If the epoch has
                // changed, the playhead stays wherever the running transport put it.
                turing[i].restorePatternKeepPlayhead(s.patterns[i]);
                // Within the same transport epoch, advance the playhead by the pulses elapsed since capture.
                if (s.phaseTransportEpoch == transportEpoch) {
                    // Clamped at zero, so a clock serial lower than the captured one yields no
                    // movement, never a backward roll.
                    long clockPulses = Math.max(0L, turingClockSerial - s.phaseClockSerial);
                    // Math.max(1, ...) keeps a zero or negative stored division from reaching
                    // countTrackPulses. The helper turns raw clock pulses into steps for this
                    // track, starting from the captured turingStep phase.
                    long turingPulses = countTrackPulses(s.phaseTuringStep, clockPulses, Math.max(1, s.division[i]));
                    // normalizeLength turns the stored length into the modulus for the wrap below.
                    // The new playhead is computed against the restored length, not the one
                    // playing now.
                    int newLength = normalizeLength(s.length[i]);
                    // Example: captured playhead 5, 14 track pulses elapsed, length 16, gives (5 +
                    // 14) % 16 = 3. The long sum is reduced before the int cast, so the cast
                    // cannot overflow.
                    int rolledPhase = (int)((s.playhead[i] + turingPulses) % newLength);
                    turing[i].setPlayhead(rolledPhase, newLength);
                }
            }
            // Master Turing settings are restored before its playhead is rolled, which lets the
            // roll read masterTuringOn and masterLength from the snapshot.
            masterTuringOn = s.masterTuringOn; masterDensity = s.masterDensity; masterVariation = s.masterVariation; masterAmount = s.masterAmount; masterLength = s.masterLength; masterFrozen = s.masterFrozen;
            masterTarget = s.masterTarget;
            masterTuring.restorePatternKeepPlayhead(s.masterPattern);
            // As with the tracks, the playhead is moved only within the same transport epoch;
            // otherwise the pattern restore above left the live playhead in place.
            if (s.phaseTransportEpoch == transportEpoch) {
                long clockPulses = Math.max(0L, turingClockSerial - s.phaseClockSerial);
                int newLength = normalizeLength(s.masterLength);
                // The master advances only if it was on at capture. When it was off, pulses are
                // zero and the playhead just wraps. For example, playhead 12 with a restored
                // length of 8 becomes 12 % 8 = 4.
                long turingPulses = s.masterTuringOn ? clockPulses : 0L;
                // Example with the master on: playhead 12, 10 clock pulses, length 16, gives 22 %
                // 16 = 6.
                int rolledPhase = (int)((s.masterPlayhead + turingPulses) % newLength);
                masterTuring.setPlayhead(rolledPhase, newLength);
            }

            lfoOn = s.lfoOn; lfoSync = s.lfoSync; lfoWave = s.lfoWave; lfoRate = s.lfoRate; lfoTarget = s.lfoTarget; lfoDestination = s.lfoDestination; lfoAmount = s.lfoAmount;
            lfo2On = s.lfo2On; lfo2Sync = s.lfo2Sync; lfo2Wave = s.lfo2Wave; lfo2Rate = s.lfo2Rate; lfo2Target = s.lfo2Target; lfo2Destination = s.lfo2Destination; lfo2Amount = s.lfo2Amount;
            lfo3On = s.lfo3On; lfo3Sync = s.lfo3Sync; lfo3Wave = s.lfo3Wave; lfo3Rate = s.lfo3Rate; lfo3Target = s.lfo3Target; lfo3Destination = s.lfo3Destination; lfo3Amount = s.lfo3Amount;
            lfo4On = s.lfo4On; lfo4Sync = s.lfo4Sync; lfo4Wave = s.lfo4Wave; lfo4Rate = s.lfo4Rate; lfo4Target = s.lfo4Target; lfo4Destination = s.lfo4Destination; lfo4Amount = s.lfo4Amount;
            lfoEnvSource = s.lfoEnvSource; lfo2EnvSource = s.lfo2EnvSource; lfo3EnvSource = s.lfo3EnvSource; lfo4EnvSource = s.lfo4EnvSource;
            // Once the LFO settings are back, the envelope state of all four LFO slots, indices 0
            // to 3, is reset so that none keeps running from a phase set before the restore.
            for (int li = 0; li < 4; li++) resetLfoEnvelope(li);

            // If no break engine was attached at capture, its snapshot fields were never filled,
            // yet they are still written here whenever an engine is now attached.
            if (breakEngine != null) {
                breakEngine.enabled = s.brEnabled; breakEngine.muted = s.brMuted; breakEngine.frozen = s.brFrozen;
                breakEngine.density = s.brDensity; breakEngine.variation = s.brVariation; breakEngine.length = s.brLength;
                // Macro random and amount go through their setters, not direct field writes,
                // unlike the other break parameters.
                breakEngine.setMacroRandom(s.brMacroRandom); breakEngine.setMacroAmount(s.brMacroAmount);
                // The saved resonanceGain is clamped into 0..1 on the way back, and bipolar is set
                // to zero rather than read from the snapshot.
                breakEngine.division = s.brDivision; breakEngine.level = s.brLevel; breakEngine.preLevel = s.brPreLevel; breakEngine.sliceLevel = s.brSliceLevel; breakEngine.inputDrive = s.brDrive; breakEngine.cutoff = s.brCutoff; breakEngine.resonance = s.brReso; breakEngine.coupling = s.brCoupling; breakEngine.resonanceGain = clamp01(s.brBipolar); breakEngine.bipolar = 0f; breakEngine.reverbWet = s.brReverb;
                // The event buffer saved by snapshotEvents is handed back to restoreEvents last,
                // after all break parameters are in place.
                breakEngine.restoreEvents(s.brEvents);
            }
            // Clearing both fields ends the session, so the next press starts a fresh capture.
            tmpSnapshot = null;
            tmpActive = false;
        } else {
            tmpSnapshot = null; tmpActive = false;
        }
    }

}
