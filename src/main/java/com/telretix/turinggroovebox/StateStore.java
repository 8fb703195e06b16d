/*
 * Saves the groove engine's settings to a private SharedPreferences file, loads them back, and
 * resets them to built-in defaults. save copies fields from the engine, its break engine, MIDI
 * object and Link bridge under fixed string keys and commits with apply. load reads the same keys;
 * for a missing key it falls back to the engine's current value or to a constant, and it clamps or
 * rewrites many values on the way in. reset clears the file, assigns constants, randomizes tracks
 * and then calls save. Turing patterns and break events are stored as strings through private
 * encode/decode helpers, and the key names are the only link between save and load.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every member is static, and the private constructor keeps the class from being instantiated, so
 * callers use the class name with a Context and the engine they want to persist.
 */
final class StateStore {
    /**
     * Name of the SharedPreferences file used by save, load and reset. If it is changed, load
     * finds no "bpm" key in the new file and leaves every engine field as it is.
     */
    private static final String PREFS = "ttg_state_v2";

    private StateStore() {}

    /**
     * Writes the engine's current state in one editor batch. The key strings here must match the
     * ones read in load exactly. A field saved under a key that load never reads is written but
     * never restored, and a key renamed on one side only falls back to a default on the next load.
     * Sections for the break engine, MIDI and Link bridge are written only when those objects are
     * non-null.
     */
    static void save(Context context, GrooveEngine engine) {
        // MODE_PRIVATE keeps the file readable only by this app. The same name and mode are used
        // in load and reset, so all three work on one preferences instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("bpm", engine.bpm);
        edit.putFloat("shuffle", engine.shuffle);
        // muteKickTom and muteKick are separate flags under different keys ("muteKT" and
        // "muteKickOnly"). Swapping the keys would restore each flag into the other field.
        edit.putBoolean("muteKT", engine.muteKickTom);
        edit.putBoolean("muteKickOnly", engine.muteKick);
        edit.putBoolean("muteH", engine.muteHat);
        edit.putBoolean("muteB", engine.muteBass);
        edit.putBoolean("muteS", engine.muteSynth);
        edit.putBoolean("muteC", engine.muteChords);
        edit.putFloat("kickLevel", engine.kickLevel);
        edit.putFloat("tomLevel", engine.tomLevel);
        edit.putFloat("hatLevel", engine.hatLevel);
        edit.putFloat("bassLevel", engine.bassLevel);
        edit.putFloat("synthLevel", engine.synthLevel);
        edit.putFloat("chordLevel", engine.chordLevel);
        // These five per-channel mixer filter values have fixed .5 defaults in load rather than
        // engine defaults. The hat filter also has a second fallback through the "hatFilter" key.
        edit.putFloat("mixFilterH", engine.mixerFilterHat);
        edit.putFloat("mixFilterA", engine.mixerFilterMacroA);
        edit.putFloat("mixFilterB", engine.mixerFilterMacroB);
        edit.putFloat("mixFilterR", engine.mixerFilterResonator);
        edit.putFloat("mixFilterBr", engine.mixerFilterBreak);
        edit.putBoolean("kickTuring", engine.kickTuring);
        edit.putFloat("filterKT", engine.filterKickTom);
        edit.putFloat("bfGroove", engine.bfGroove);
        edit.putFloat("kickDrive", engine.kickTomDrive);
        edit.putFloat("kickDecay", engine.kickDecay);
        edit.putFloat("tomDecay", engine.tomDecay);
        // "ktDecay" is the average of the kick and tom decays, for example (.4 + .6) * .5 = .5.
        // load reads it only as the fallback for "kickDecay" and "tomDecay" when those keys are
        // absent, so it has no effect after a normal save.
        edit.putFloat("ktDecay", (engine.kickDecay + engine.tomDecay) * .5f);
        edit.putFloat("kickDrive2", engine.kickTomDrive2);
        edit.putFloat("kickClick", engine.kickClick);
        edit.putInt("hat909Mode", engine.hat909Mode);
        edit.putInt("ride909Mode", engine.ride909Mode);
        // Stored as a plain int. load keeps only the low four bits (& 0x0F) and may set bit value
        // 8 again if "ride909Enabled" is true.
        edit.putInt("sample909Mask", engine.sample909Mask);
        edit.putFloat("mini909HatLevel", engine.mini909HatLevel);
        edit.putFloat("mini909CrashRideLevel", engine.mini909CrashRideLevel);
        edit.putFloat("mini909Level", engine.mini909Level);
        edit.putBoolean("kick909Mode", engine.kick909Mode);
        edit.putBoolean("tom909Mode", engine.tom909Mode);
        edit.putFloat("oneShotClosedLevel", engine.oneShotClosedLevel);
        edit.putFloat("oneShotOpenLevel", engine.oneShotOpenLevel);
        edit.putFloat("oneShotCrashLevel", engine.oneShotCrashLevel);
        edit.putFloat("oneShotRideLevel", engine.oneShotRideLevel);
        edit.putFloat("oneShotClosedPitch", engine.oneShotClosedPitch);
        edit.putFloat("oneShotOpenPitch", engine.oneShotOpenPitch);
        edit.putFloat("oneShotCrashPitch", engine.oneShotCrashPitch);
        edit.putFloat("oneShotRidePitch", engine.oneShotRidePitch);
        edit.putBoolean("open909Enabled", engine.open909Enabled);
        edit.putBoolean("closed909Enabled", engine.closed909Enabled);
        edit.putBoolean("ride909Enabled", engine.ride909Enabled);
        edit.putBoolean("offbeat", engine.offbeat909);
        edit.putBoolean("hatBaseEnabled", engine.hatBaseEnabled);
        edit.putBoolean("hat16", engine.hat16);
        edit.putFloat("hatDecay", engine.hatDecay);
        edit.putFloat("hatDrive", engine.hatDrive);
        edit.putFloat("hatDelayWet", engine.hatDelayWet);
        edit.putFloat("hatDelayTime", engine.hatDelayTime);
        edit.putBoolean("fxHat", engine.fxSendHat);
        edit.putBoolean("fxBass", engine.fxSendBass);
        edit.putBoolean("fxSynth", engine.fxSendSynth);
        edit.putBoolean("fxChords", engine.fxSendChords);
        edit.putBoolean("fxBreak", engine.fxSendBreak);
        edit.putFloat("filterBass", engine.filterBass);
        edit.putInt("bassPitch", engine.bassPitchSemitones);
        edit.putFloat("bassDecay", engine.bassDecay);
        edit.putFloat("bassColor", engine.bassColor);
        edit.putFloat("bassDrive", engine.bassDrive);
        edit.putFloat("bassEnv", engine.bassFilterEnvAmount);
        edit.putFloat("bassNoise", engine.bassNoise);
        edit.putInt("macroModel", engine.macroModel);
        edit.putBoolean("macroPercBank", engine.macroPercBank);
        edit.putInt("macroLastSynth", engine.macroLastSynthModel);
        edit.putInt("macroLastPerc", engine.macroLastPercModel);
        edit.putInt("macroPitch", engine.macroPitchSemitones);
        edit.putBoolean("macroPitchFree", engine.macroPitchFree);
        edit.putFloat("macroPitchFreeSt", engine.macroPitchFreeSemitones);
        edit.putFloat("macroHarmonics", engine.macroHarmonics);
        edit.putFloat("macroTimbre", engine.macroTimbre);
        edit.putFloat("macroMorph", engine.macroMorph);
        edit.putFloat("macroDecay", engine.macroDecay);
        edit.putFloat("macroLevel", engine.macroLevel);
        edit.putInt("macroBModel", engine.macroBModel);
        edit.putBoolean("macroBPercBank", engine.macroBPercBank);
        edit.putInt("macroBLastSynth", engine.macroBLastSynthModel);
        edit.putInt("macroBLastPerc", engine.macroBLastPercModel);
        edit.putInt("macroBPitch", engine.macroBPitchSemitones);
        edit.putBoolean("macroBPitchFree", engine.macroBPitchFree);
        edit.putFloat("macroBPitchFreeSt", engine.macroBPitchFreeSemitones);
        edit.putFloat("macroBHarmonics", engine.macroBHarmonics);
        edit.putFloat("macroBTimbre", engine.macroBTimbre);
        edit.putFloat("macroBMorph", engine.macroBMorph);
        edit.putFloat("macroBDecay", engine.macroBDecay);
        edit.putFloat("macroBLevel", engine.macroBLevel);
        edit.putInt("resModel", engine.resonatorModel);
        edit.putInt("resVoices", engine.resonatorVoices);
        // The stepped resonator pitch is derived by rounding the free-running float, for example
        // -3.6 becomes -4. "resPitchFree" is always written as true, matching load, which forces
        // resonatorPitchFree to true whatever is stored.
        edit.putInt("resPitch", Math.round(engine.resonatorPitchFreeSemitones));
        edit.putBoolean("resPitchFree", true);
        edit.putFloat("resPitchFreeSt", engine.resonatorPitchFreeSemitones);
        edit.putFloat("resStructure", engine.resonatorStructure);
        edit.putFloat("resBrightness", engine.resonatorBrightness);
        edit.putFloat("resDamping", engine.resonatorDamping);
        edit.putFloat("resPosition", engine.resonatorPosition);
        edit.putFloat("resLevel", engine.resonatorLevel);
        edit.putFloat("filterSynth", engine.filterSynth);
        edit.putInt("synthPitch", engine.synthPitchSemitones);
        edit.putFloat("synthDecay", engine.synthDecay);
        edit.putFloat("synthColor", engine.synthColor);
        edit.putFloat("synthDrive", engine.synthDrive);
        edit.putFloat("synthOsc2Pitch", engine.synthOsc2PitchSemitones);
        edit.putInt("synthOsc2Wave", engine.synthOsc2Wave);
        edit.putBoolean("synthOscSync", engine.synthOscSync);
        edit.putBoolean("synthFm", engine.synthFm);
        edit.putInt("chordPitch", engine.chordPitchSemitones);
        edit.putFloat("chordColor", engine.chordColor);
        edit.putFloat("chordDrive", engine.chordDrive);
        edit.putFloat("chordRvb", engine.chordReverbWet);
        edit.putBoolean("chordPost", engine.chordDrivePost);
        edit.putFloat("chordLocalRvb", engine.chordLocalReverbWet);
        edit.putFloat("chordLocalDecay", engine.chordLocalReverbDecay);
        edit.putFloat("chordLocalSize", engine.chordLocalReverbSize);
        edit.putBoolean("chordOscSync", engine.chordOscSync);
        edit.putBoolean("chordFm", engine.chordFm);
        edit.putFloat("delayWet", engine.delayWet);
        edit.putFloat("reverbWet", engine.reverbWet);
        edit.putBoolean("repeat", engine.beatRepeatOn);
        edit.putInt("repeatDiv", engine.beatRepeatDivision);
        edit.putFloat("repeatMix", engine.beatRepeatMix);
        edit.putFloat("dropFx", engine.dropFx);
        edit.putFloat("sidechain", engine.sidechainAmount);
        edit.putFloat("mackity", engine.airMackity);
        edit.putInt("latencyProfile", engine.latencyProfile);
        // Each route is written as an int. load clamps each one to 0..3 and defaults to 3 when it
        // is missing.
        edit.putInt("masterMaskKT", engine.masterRouteKickTom);
        edit.putInt("masterMaskHat", engine.masterRouteHat);
        edit.putInt("masterMaskBass", engine.masterRouteBass);
        edit.putInt("masterMaskSynth", engine.masterRouteSynth);
        edit.putInt("masterMaskChords", engine.masterRouteChords);
        edit.putInt("masterMaskBreak", engine.masterRouteBreak);
        edit.putFloat("kickTomBusLevel", engine.kickTomBusLevel);
        edit.putFloat("hatFilter", engine.hatFilter);
        edit.putFloat("hatResonance", engine.hatResonance);
        edit.putFloat("hatMorph", engine.hatMorph);
        edit.putFloat("globalPitch", engine.globalPitchSemitones);
        edit.putFloat("bitcrush", engine.bitcrush);
        edit.putFloat("delayTime", engine.delayTime);
        edit.putFloat("delayFeedback", engine.delayFeedback);
        edit.putBoolean("delaySync", engine.delaySync);
        edit.putFloat("reverbDecay", engine.reverbDecay);
        edit.putInt("reverbSource", engine.reverbSource);
        edit.putBoolean("reverbFreeze", engine.reverbFreeze);
        edit.putBoolean("dropBusEnabled", engine.dropBusEnabled);
        edit.putBoolean("breakVoiceBusMuted", engine.breakVoiceBusMuted);
        edit.putBoolean("breakRouteKT", engine.breakRouteKickTom);
        edit.putBoolean("breakRouteHat", engine.breakRouteHat);
        edit.putBoolean("breakRouteA", engine.breakRouteBass);
        edit.putBoolean("breakRouteB", engine.breakRouteSynth);
        edit.putBoolean("breakRouteRes", engine.breakRouteChords);
        edit.putBoolean("syncSwitches", engine.syncSwitches);
        edit.putBoolean("decayMacroOn", engine.decayMacroOn);
        edit.putFloat("decayMacroValue", engine.decayMacroValue);
        edit.putInt("rootNote", engine.rootNote);
        // The per-track arrays are indexed 0..4 in both loops here. The engine's scaleMode,
        // accentEnabled, turingCvDestination and turing arrays must have at least five entries, or
        // this loop throws before apply is reached.
        for (int s = 0; s < 5; s++) {
            edit.putInt("scaleMode" + s, engine.scaleMode[s]);
            edit.putBoolean("accent" + s, engine.accentEnabled[s]);
            // Both the boolean "morphCv" (true only when the destination is 4) and the raw
            // destination "tCv" are written. load uses "morphCv" only when "tCv" is missing.
            edit.putBoolean("morphCv" + s, engine.turingCvDestination[s] == 4);
            edit.putInt("tCv" + s, engine.turingCvDestination[s]);
            // The track's register pattern is turned into comma-separated hex text. A null pattern
            // becomes an empty string, which decodePattern treats as nothing to restore.
            edit.putString("pattern" + s, encodePattern(engine.turing[s].copyPattern()));
        }
        edit.putBoolean("masterTuringOn", engine.masterTuringOn);
        edit.putFloat("masterDensity", engine.masterDensity);
        edit.putFloat("masterVariation", engine.masterVariation);
        edit.putFloat("masterAmount", engine.masterAmount);
        edit.putInt("masterLength", engine.masterLength);
        edit.putBoolean("masterFrozen", engine.masterFrozen);
        edit.putInt("masterTarget", engine.masterTarget);
        // The master Turing pattern uses the same hex encoding as the per-track patterns, and load
        // restores it only when it decodes to a non-null array.
        edit.putString("masterPattern", encodePattern(engine.copyMasterTuringPattern()));
        edit.putBoolean("genOn", engine.genOn);
        edit.putFloat("genAmt", engine.genAmount);
        // The generator window is read through a getter here and written back through setGenWindow
        // in load, so any checks inside that setter apply on restore.
        edit.putInt("genWindow", engine.getGenWindow());
        edit.putBoolean("lfoOn", engine.lfoOn);
        edit.putBoolean("lfoSync", engine.lfoSync);
        edit.putInt("lfoWave", engine.lfoWave);
        edit.putInt("lfoRate", engine.lfoRate);
        edit.putInt("lfoTarget", engine.lfoTarget);
        edit.putInt("lfoDestination", engine.lfoDestination);
        edit.putFloat("lfoAmt", engine.lfoAmount);
        edit.putBoolean("lfo2On", engine.lfo2On);
        edit.putBoolean("lfo2Sync", engine.lfo2Sync);
        edit.putInt("lfo2Wave", engine.lfo2Wave);
        edit.putInt("lfo2Rate", engine.lfo2Rate);
        edit.putInt("lfo2Target", engine.lfo2Target);
        edit.putInt("lfo2Destination", engine.lfo2Destination);
        edit.putFloat("lfo2Amt", engine.lfo2Amount);
        edit.putBoolean("lfo3On", engine.lfo3On);
        edit.putBoolean("lfo3Sync", engine.lfo3Sync);
        edit.putInt("lfo3Wave", engine.lfo3Wave);
        edit.putInt("lfo3Rate", engine.lfo3Rate);
        edit.putInt("lfo3Target", engine.lfo3Target);
        edit.putInt("lfo3Destination", engine.lfo3Destination);
        edit.putFloat("lfo3Amt", engine.lfo3Amount);
        edit.putBoolean("lfo4On", engine.lfo4On);
        edit.putBoolean("lfo4Sync", engine.lfo4Sync);
        edit.putInt("lfo4Wave", engine.lfo4Wave);
        edit.putInt("lfo4Rate", engine.lfo4Rate);
        edit.putInt("lfo4Target", engine.lfo4Target);
        edit.putInt("lfo4Destination", engine.lfo4Destination);
        edit.putFloat("lfo4Amt", engine.lfo4Amount);
        // Envelope sources are stored as ints. load clamps each one to -1..5, and -1 is the
        // default when a key is missing.
        edit.putInt("lfoEnv", engine.lfoEnvSource);
        edit.putInt("lfo2Env", engine.lfo2EnvSource);
        edit.putInt("lfo3Env", engine.lfo3EnvSource);
        edit.putInt("lfo4Env", engine.lfo4EnvSource);
        // A second loop over the same five tracks, for sequencer shape. load reads these after the
        // LFO block, and it clamps only the length.
        for (int s = 0; s < 5; s++) {
            edit.putFloat("dens" + s, engine.density[s]);
            edit.putFloat("var" + s, engine.variation[s]);
            edit.putInt("len" + s, engine.length[s]);
            edit.putInt("div" + s, engine.division[s]);
            edit.putInt("shift" + s, engine.turingShift[s]);
            edit.putBoolean("frz" + s, engine.frozen[s]);
        }
        // Break-engine keys are written only when the engine exists. If it is null at save time,
        // none of the "br..." keys are refreshed, and a previous run's values stay in the file.
        if (engine.breakEngine != null) {
            BreakEngine b = engine.breakEngine;
            edit.putBoolean("brEnabled", b.enabled);
            edit.putFloat("brDensity", b.density);
            edit.putFloat("brVariation", b.variation);
            edit.putInt("brLength", b.length);
            edit.putBoolean("brFrozen", b.frozen);
            edit.putBoolean("brPitch", b.macroPitch);
            edit.putBoolean("brRoll", b.macroRoll);
            edit.putBoolean("brReverse", b.macroReverse);
            edit.putBoolean("brChop", b.macroChop);
            edit.putBoolean("brMacroRandom", b.macroRandom);
            edit.putFloat("brAmt", b.macroAmount);
            edit.putFloat("brSliceLevel", b.sliceLevel);
            edit.putInt("brDiv", b.division);
            edit.putInt("brInput", b.inputSource);
            // preLevel is written under two keys with the same value. On load, "brPreLevelB63" is
            // read last, so that key decides the restored preLevel (default .45).
            edit.putFloat("brPreLevel", b.preLevel);
            edit.putFloat("brPreLevelB63", b.preLevel);
            edit.putFloat("brBipolarPre", b.bipolarPre);
            edit.putFloat("brLevel", b.level);
            edit.putFloat("brDrive", b.inputDrive);
            edit.putFloat("brCutoff", b.cutoff);
            edit.putFloat("brReso", b.resonance);
            edit.putFloat("brCoupling", b.coupling);
            edit.putFloat("brResGain", b.resonanceGain);
            edit.putFloat("brCutoffA", b.cutoffA);
            edit.putFloat("brResA", b.resonanceA);
            edit.putBoolean("brHpA", b.highPassA);
            edit.putFloat("brCutoffB", b.cutoffB);
            edit.putFloat("brResB", b.resonanceB);
            edit.putBoolean("brHpB", b.highPassB);
            edit.putBoolean("brLink", b.filterLink);
            edit.putFloat("brBfCharacter", b.bfGroove);
            edit.putBoolean("brBfBypass", b.bfBypass);
            edit.putBoolean("brCloudBypass", b.cloudsBypass);
            edit.putFloat("brReverbWet", b.reverbWet);
            edit.putBoolean("brSampleMode", b.textureMode);
            edit.putFloat("brSamplePitch", b.samplePitch);
            edit.putFloat("brSampleStart", b.sampleStart);
            edit.putFloat("brSampleEnd", b.sampleEnd);
            edit.putFloat("brSampleLevel", b.sampleLevel);
            // The slice source tempo goes through a getter, and load applies it through the
            // matching setter only when the key exists.
            edit.putFloat("sliceSourceBpm", b.getSliceSourceBpm());
            edit.putFloat("brCloudPosition", b.cloudsPosition);
            edit.putFloat("brCloudDensity", b.cloudsDensity);
            edit.putFloat("brCloudSize", b.cloudsSize);
            edit.putFloat("brCloudTexture", b.cloudsTexture);
            edit.putFloat("brCloudPitch", b.cloudsPitch);
            edit.putFloat("brCloudWet", b.cloudsWet);
            edit.putFloat("brCloudSpread", b.cloudsSpread);
            edit.putFloat("brCloudFeedback", b.cloudsFeedback);
            edit.putFloat("brCloudReverb", b.cloudsReverb);
            edit.putBoolean("brCloudFreeze", b.cloudsFreeze);
            // snapshotEvents supplies the break event array, and encodeBreakEvents keeps each
            // non-null slot's index so the sparse layout survives a round trip.
            edit.putString("brEvents", encodeBreakEvents(b.snapshotEvents()));
        }
        // MIDI settings are written only when the MIDI object exists. The same null check guards
        // restoring them in load.
        if (engine.midi != null) {
            edit.putBoolean("midiMasterIn", engine.midi.midiInEnabled);
            edit.putBoolean("midiMasterOut", engine.midi.midiOutEnabled);
            edit.putBoolean("midiIn", engine.midi.clockIn);
            edit.putBoolean("midiOut", engine.midi.clockOut);
            edit.putBoolean("midiNotes", engine.midi.notesOut);
            edit.putBoolean("midiCc", engine.midi.ccOut);
            edit.putInt("midiChannel", engine.midi.channel);
            edit.putInt("midiClockOffset", engine.midi.clockOffsetMs);
        }
        edit.putInt("syncSource", engine.syncSource);
        // The Link start/stop flag is written only when a bridge exists, and syncSource is always
        // written.
        if (engine.linkBridge != null) edit.putBoolean("linkStartStop", engine.linkBridge.startStopSync);
        // apply queues the write in the background and returns without waiting or reporting a
        // failure. A process kill right after this call could lose the batch.
        edit.apply();
    }

    /**
     * Restores state saved by save into an existing engine. Keys read with the engine's current
     * value as fallback leave that field alone when missing. Keys read with a constant fallback
     * reset the field to that constant. Several fields are clamped, bit-masked or derived from
     * earlier reads, so the order of statements matters wherever one default refers to a field set
     * just above it.
     */
    static void load(Context context, GrooveEngine engine) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // "bpm" serves as the marker that a save has happened. Without it the method returns at
        // once, so a fresh install or a file wiped by reset's clear keeps the engine's constructed
        // values.
        if (!prefs.contains("bpm")) return;

        engine.bpm = prefs.getFloat("bpm", engine.bpm);
        engine.shuffle = prefs.getFloat("shuffle", engine.shuffle);
        engine.muteKickTom = prefs.getBoolean("muteKT", engine.muteKickTom);
        // Unlike the neighbouring mute flags, muteKick defaults to false rather than to its
        // current value, so a missing key always unmutes the kick.
        engine.muteKick = prefs.getBoolean("muteKickOnly", false);
        engine.muteHat = prefs.getBoolean("muteH", engine.muteHat);
        engine.muteBass = prefs.getBoolean("muteB", engine.muteBass);
        engine.muteSynth = prefs.getBoolean("muteS", engine.muteSynth);
        engine.muteChords = prefs.getBoolean("muteC", engine.muteChords);
        engine.kickLevel = prefs.getFloat("kickLevel", engine.kickLevel);
        engine.tomLevel = prefs.getFloat("tomLevel", engine.tomLevel);
        engine.hatLevel = prefs.getFloat("hatLevel", engine.hatLevel);
        engine.bassLevel = prefs.getFloat("bassLevel", engine.bassLevel);
        engine.synthLevel = prefs.getFloat("synthLevel", engine.synthLevel);
        engine.chordLevel = prefs.getFloat("chordLevel", engine.chordLevel);
        // The hat mixer filter first tries its own key, then the value saved under "hatFilter",
        // and only then uses .5. For example, a file with "hatFilter"=.7 and no "mixFilterH" gives
        // .7.
        engine.mixerFilterHat = prefs.getFloat("mixFilterH", prefs.getFloat("hatFilter", .5f));
        // These mixer filters fall back to the constant .5, not to the engine's current value.
        engine.mixerFilterMacroA = prefs.getFloat("mixFilterA", .5f);
        engine.mixerFilterMacroB = prefs.getFloat("mixFilterB", .5f);
        engine.mixerFilterResonator = prefs.getFloat("mixFilterR", .5f);
        engine.mixerFilterBreak = prefs.getFloat("mixFilterBr", .5f);
        engine.kickTuring = prefs.getBoolean("kickTuring", engine.kickTuring);
        // The kick/tom filter is capped at .6 on every load, so a saved .9 comes back as .6. There
        // is no lower bound.
        engine.filterKickTom = Math.min(.6f, prefs.getFloat("filterKT", engine.filterKickTom));
        engine.bfGroove = prefs.getFloat("bfGroove", engine.bfGroove);
        engine.kickTomDrive = prefs.getFloat("kickDrive", engine.kickTomDrive);
        // When "kickDecay" or "tomDecay" is missing, each falls back to the combined "ktDecay"
        // value, and to .5 if that is missing too.
        float legacyKtDecay = prefs.getFloat("ktDecay", .5f);
        engine.kickDecay = prefs.getFloat("kickDecay", legacyKtDecay);
        engine.tomDecay = prefs.getFloat("tomDecay", legacyKtDecay);
        engine.kickTomDrive2 = prefs.getFloat("kickDrive2", engine.kickTomDrive2);
        engine.kickClick = prefs.getFloat("kickClick", engine.kickClick);
        // Both 909 hat and ride modes are clamped to 0..3, so a stored 7 becomes 3 and -2 becomes
        // 0.
        engine.hat909Mode = Math.max(0, Math.min(3, prefs.getInt("hat909Mode", 1)));
        engine.ride909Mode = Math.max(0, Math.min(3, prefs.getInt("ride909Mode", 0)));
        // Only the low four bits are kept, and the default is 11 (bits 1, 2 and 8). A stored 27
        // becomes 27 & 15 = 11.
        engine.sample909Mask = prefs.getInt("sample909Mask", 11) & 0x0F;
        engine.mini909HatLevel = prefs.getFloat("mini909HatLevel", .82f);
        engine.mini909CrashRideLevel = prefs.getFloat("mini909CrashRideLevel", .76f);
        engine.mini909Level = prefs.getFloat("mini909Level", .80f);
        engine.kick909Mode = prefs.getBoolean("kick909Mode", false);
        engine.tom909Mode = prefs.getBoolean("tom909Mode", false);
        // The one-shot levels default to the mini-909 levels read just above, so these lines must
        // stay after those reads. If neither key exists, the closed hat level is .82.
        engine.oneShotClosedLevel = prefs.getFloat("oneShotClosedLevel", engine.mini909HatLevel);
        engine.oneShotOpenLevel = prefs.getFloat("oneShotOpenLevel", engine.mini909HatLevel);
        engine.oneShotCrashLevel = prefs.getFloat("oneShotCrashLevel", engine.mini909CrashRideLevel);
        engine.oneShotRideLevel = prefs.getFloat("oneShotRideLevel", engine.mini909CrashRideLevel);
        engine.oneShotClosedPitch = prefs.getFloat("oneShotClosedPitch", .5f);
        engine.oneShotOpenPitch = prefs.getFloat("oneShotOpenPitch", .5f);
        engine.oneShotCrashPitch = prefs.getFloat("oneShotCrashPitch", .5f);
        engine.oneShotRidePitch = prefs.getFloat("oneShotRidePitch", .5f);
        engine.open909Enabled = prefs.getBoolean("open909Enabled", true);
        engine.closed909Enabled = prefs.getBoolean("closed909Enabled", true);
        engine.ride909Enabled = prefs.getBoolean("ride909Enabled", false);
        // When ride is enabled, bit value 8 is forced into the mask, so a stored mask of 3 becomes
        // 11.
        if (engine.ride909Enabled) engine.sample909Mask |= 8;
        engine.offbeat909 = prefs.getBoolean("offbeat", engine.offbeat909);
        engine.hatBaseEnabled = prefs.getBoolean("hatBaseEnabled", true);
        // hatBaseEnabled wins over offbeat909: when the base hat is on, the offbeat flag is
        // cleared whatever was stored.
        if (engine.hatBaseEnabled) engine.offbeat909 = false;
        engine.hat16 = prefs.getBoolean("hat16", engine.hat16);
        engine.hatDecay = prefs.getFloat("hatDecay", engine.hatDecay);
        engine.hatDrive = prefs.getFloat("hatDrive", engine.hatDrive);
        engine.hatDelayWet = prefs.getFloat("hatDelayWet", engine.hatDelayWet);
        engine.hatDelayTime = prefs.getFloat("hatDelayTime", engine.hatDelayTime);
        engine.fxSendHat = prefs.getBoolean("fxHat", engine.fxSendHat);
        engine.fxSendBass = prefs.getBoolean("fxBass", engine.fxSendBass);
        engine.fxSendSynth = prefs.getBoolean("fxSynth", engine.fxSendSynth);
        engine.fxSendChords = prefs.getBoolean("fxChords", engine.fxSendChords);
        engine.fxSendBreak = prefs.getBoolean("fxBreak", engine.fxSendBreak);
        engine.filterBass = prefs.getFloat("filterBass", engine.filterBass);
        engine.bassPitchSemitones = prefs.getInt("bassPitch", engine.bassPitchSemitones);
        engine.bassDecay = prefs.getFloat("bassDecay", engine.bassDecay);
        engine.bassColor = prefs.getFloat("bassColor", engine.bassColor);
        engine.bassDrive = prefs.getFloat("bassDrive", engine.bassDrive);
        engine.bassFilterEnvAmount = prefs.getFloat("bassEnv", engine.bassFilterEnvAmount);
        engine.bassNoise = prefs.getFloat("bassNoise", engine.bassNoise);
        // Macro model A is first clamped to 0..23. The bank flag defaults to whether that clamped
        // model is a percussion model. The model is then passed through sanitizeModel with that
        // bank, so the bank must be read before the model is sanitized.
        engine.macroModel = Math.max(0, Math.min(23, prefs.getInt("macroModel", 8)));
        engine.macroPercBank = prefs.getBoolean("macroPercBank", MacroOsc.isPercModel(engine.macroModel));
        engine.macroModel = MacroOsc.sanitizeModel(engine.macroModel, engine.macroPercBank);
        // The remembered last synth and last percussion models are sanitized against the synth
        // bank (false) and the percussion bank (true) respectively.
        engine.macroLastSynthModel = MacroOsc.sanitizeModel(prefs.getInt("macroLastSynth", 8), false);
        engine.macroLastPercModel = MacroOsc.sanitizeModel(prefs.getInt("macroLastPerc", 20), true);
        // The stepped pitch is clamped to -24..24 first, because the free pitch below uses it as
        // its fallback and is clamped to the same range. For example, a stored step of 30 with no
        // free value gives 24 and 24f.
        engine.macroPitchSemitones = Math.max(-24, Math.min(24, prefs.getInt("macroPitch", 0)));
        engine.macroPitchFree = prefs.getBoolean("macroPitchFree", false);
        engine.macroPitchFreeSemitones = Math.max(-24f, Math.min(24f, prefs.getFloat("macroPitchFreeSt", engine.macroPitchSemitones)));
        engine.macroHarmonics = prefs.getFloat("macroHarmonics", .5f);
        engine.macroTimbre = prefs.getFloat("macroTimbre", .5f);
        engine.macroMorph = prefs.getFloat("macroMorph", .5f);
        engine.macroDecay = prefs.getFloat("macroDecay", .45f);
        engine.macroLevel = prefs.getFloat("macroLevel", .78f);
        // Macro B follows the same clamp, bank and sanitize order as macro A, with defaults 14, 14
        // and 21 for the model, last synth and last percussion.
        engine.macroBModel = Math.max(0, Math.min(23, prefs.getInt("macroBModel", 14)));
        engine.macroBPercBank = prefs.getBoolean("macroBPercBank", MacroOsc.isPercModel(engine.macroBModel));
        engine.macroBModel = MacroOsc.sanitizeModel(engine.macroBModel, engine.macroBPercBank);
        engine.macroBLastSynthModel = MacroOsc.sanitizeModel(prefs.getInt("macroBLastSynth", 14), false);
        engine.macroBLastPercModel = MacroOsc.sanitizeModel(prefs.getInt("macroBLastPerc", 21), true);
        engine.macroBPitchSemitones = Math.max(-24, Math.min(24, prefs.getInt("macroBPitch", 0)));
        engine.macroBPitchFree = prefs.getBoolean("macroBPitchFree", false);
        engine.macroBPitchFreeSemitones = Math.max(-24f, Math.min(24f, prefs.getFloat("macroBPitchFreeSt", engine.macroBPitchSemitones)));
        engine.macroBHarmonics = prefs.getFloat("macroBHarmonics", .5f);
        engine.macroBTimbre = prefs.getFloat("macroBTimbre", .5f);
        engine.macroBMorph = prefs.getFloat("macroBMorph", .5f);
        engine.macroBDecay = prefs.getFloat("macroBDecay", .48f);
        engine.macroBLevel = prefs.getFloat("macroBLevel", .76f);
        // The resonator model is clamped to 0..5, and the voice count is read as a raw int and
        // then checked on the next line.
        engine.resonatorModel = Math.max(0, Math.min(5, prefs.getInt("resModel", 0)));
        engine.resonatorVoices = prefs.getInt("resVoices", 2);
        // Only 1, 2 or 4 voices are accepted. Any other stored count, such as 3 or 0, is replaced
        // by 2.
        if (engine.resonatorVoices != 1 && engine.resonatorVoices != 2 && engine.resonatorVoices != 4) engine.resonatorVoices = 2;
        // The rounded step pitch saved as "resPitch" is clamped and then used as the fallback for
        // the float pitch. Free mode is forced on, so the float value is the one that is kept.
        engine.resonatorPitchSemitones = Math.max(-24, Math.min(24, prefs.getInt("resPitch", 0)));
        engine.resonatorPitchFree = true;
        engine.resonatorPitchFreeSemitones = Math.max(-24f, Math.min(24f, prefs.getFloat("resPitchFreeSt", engine.resonatorPitchSemitones)));
        engine.resonatorStructure = prefs.getFloat("resStructure", .42f);
        engine.resonatorBrightness = prefs.getFloat("resBrightness", .62f);
        engine.resonatorDamping = prefs.getFloat("resDamping", .58f);
        engine.resonatorPosition = prefs.getFloat("resPosition", .48f);
        engine.resonatorLevel = prefs.getFloat("resLevel", .76f);
        engine.filterSynth = prefs.getFloat("filterSynth", engine.filterSynth);
        engine.synthPitchSemitones = prefs.getInt("synthPitch", engine.synthPitchSemitones);
        engine.synthDecay = prefs.getFloat("synthDecay", engine.synthDecay);
        engine.synthColor = prefs.getFloat("synthColor", engine.synthColor);
        engine.synthDrive = prefs.getFloat("synthDrive", engine.synthDrive);
        engine.synthOsc2PitchSemitones = prefs.getFloat("synthOsc2Pitch", engine.synthOsc2PitchSemitones);
        engine.synthOsc2Wave = prefs.getInt("synthOsc2Wave", engine.synthOsc2Wave);
        engine.synthOscSync = prefs.getBoolean("synthOscSync", engine.synthOscSync);
        engine.synthFm = prefs.getBoolean("synthFm", engine.synthFm);
        engine.chordPitchSemitones = prefs.getInt("chordPitch", engine.chordPitchSemitones);
        engine.chordColor = prefs.getFloat("chordColor", engine.chordColor);
        engine.chordDrive = prefs.getFloat("chordDrive", engine.chordDrive);
        engine.chordReverbWet = prefs.getFloat("chordRvb", engine.chordReverbWet);
        engine.chordDrivePost = prefs.getBoolean("chordPost", engine.chordDrivePost);
        engine.chordLocalReverbWet = prefs.getFloat("chordLocalRvb", engine.chordLocalReverbWet);
        engine.chordLocalReverbDecay = prefs.getFloat("chordLocalDecay", engine.chordLocalReverbDecay);
        engine.chordLocalReverbSize = prefs.getFloat("chordLocalSize", engine.chordLocalReverbSize);
        engine.chordOscSync = prefs.getBoolean("chordOscSync", engine.chordOscSync);
        engine.chordFm = prefs.getBoolean("chordFm", engine.chordFm);
        engine.delayWet = prefs.getFloat("delayWet", engine.delayWet);
        engine.reverbWet = prefs.getFloat("reverbWet", engine.reverbWet);
        engine.beatRepeatOn = prefs.getBoolean("repeat", engine.beatRepeatOn);
        engine.beatRepeatDivision = prefs.getInt("repeatDiv", engine.beatRepeatDivision);
        engine.beatRepeatMix = prefs.getFloat("repeatMix", engine.beatRepeatMix);
        engine.dropFx = prefs.getFloat("dropFx", engine.dropFx);
        engine.sidechainAmount = prefs.getFloat("sidechain", engine.sidechainAmount);
        engine.airMackity = prefs.getFloat("mackity", engine.airMackity);
        // The latency profile is clamped to 0..2 with default 1, and each master route is clamped
        // to 0..3 with default 3.
        engine.latencyProfile = Math.max(0, Math.min(2, prefs.getInt("latencyProfile", 1)));
        engine.masterRouteKickTom = Math.max(0, Math.min(3, prefs.getInt("masterMaskKT", 3)));
        engine.masterRouteHat = Math.max(0, Math.min(3, prefs.getInt("masterMaskHat", 3)));
        engine.masterRouteBass = Math.max(0, Math.min(3, prefs.getInt("masterMaskBass", 3)));
        engine.masterRouteSynth = Math.max(0, Math.min(3, prefs.getInt("masterMaskSynth", 3)));
        engine.masterRouteChords = Math.max(0, Math.min(3, prefs.getInt("masterMaskChords", 3)));
        engine.masterRouteBreak = Math.max(0, Math.min(3, prefs.getInt("masterMaskBreak", 3)));
        engine.kickTomBusLevel = prefs.getFloat("kickTomBusLevel", engine.kickTomBusLevel);
        engine.hatFilter = prefs.getFloat("hatFilter", engine.hatFilter);
        engine.hatResonance = prefs.getFloat("hatResonance", engine.hatResonance);
        engine.hatMorph = prefs.getFloat("hatMorph", engine.hatMorph);
        engine.globalPitchSemitones = prefs.getFloat("globalPitch", engine.globalPitchSemitones);
        engine.bitcrush = prefs.getFloat("bitcrush", engine.bitcrush);
        engine.delayTime = prefs.getFloat("delayTime", engine.delayTime);
        engine.delayFeedback = prefs.getFloat("delayFeedback", engine.delayFeedback);
        engine.delaySync = prefs.getBoolean("delaySync", engine.delaySync);
        engine.reverbDecay = prefs.getFloat("reverbDecay", engine.reverbDecay);
        // reverbSource is clamped to 0..3 and falls back to its current value.
        engine.reverbSource = Math.max(0, Math.min(3, prefs.getInt("reverbSource", engine.reverbSource)));
        engine.reverbFreeze = prefs.getBoolean("reverbFreeze", engine.reverbFreeze);
        engine.dropBusEnabled = prefs.getBoolean("dropBusEnabled", engine.dropBusEnabled);
        engine.breakVoiceBusMuted = prefs.getBoolean("breakVoiceBusMuted", engine.breakVoiceBusMuted);
        engine.breakRouteKickTom = prefs.getBoolean("breakRouteKT", engine.breakRouteKickTom);
        engine.breakRouteHat = prefs.getBoolean("breakRouteHat", engine.breakRouteHat);
        engine.breakRouteBass = prefs.getBoolean("breakRouteA", engine.breakRouteBass);
        engine.breakRouteSynth = prefs.getBoolean("breakRouteB", engine.breakRouteSynth);
        engine.breakRouteChords = prefs.getBoolean("breakRouteRes", engine.breakRouteChords);
        engine.syncSwitches = prefs.getBoolean("syncSwitches", engine.syncSwitches);
        engine.decayMacroOn = prefs.getBoolean("decayMacroOn", engine.decayMacroOn);
        engine.decayMacroValue = prefs.getFloat("decayMacroValue", engine.decayMacroValue);
        // floorMod keeps the root note in 0..11 even for negatives: -1 becomes 11, and 14 becomes
        // 2.
        engine.rootNote = Math.floorMod(prefs.getInt("rootNote", engine.rootNote), 12);

        // For each of the five tracks, this loop restores scale, accent, CV routing and the
        // register pattern.
        for (int s = 0; s < 5; s++) {
            // The scale mode is clamped to 0..5.
            engine.scaleMode[s] = Math.max(0, Math.min(5, prefs.getInt("scaleMode" + s, engine.scaleMode[s])));
            engine.accentEnabled[s] = prefs.getBoolean("accent" + s, engine.accentEnabled[s]);
            // If "tCv" is missing, the destination comes from the boolean "morphCv": true gives 4,
            // false gives -1.
            int fallbackCvDestination = prefs.getBoolean("morphCv" + s, false) ? 4 : -1;
            // The destination is clamped to -1..5, and 0 is then rewritten as -1, so 0 never
            // survives a load. turingMorphCv is derived afterwards so that it agrees with the
            // final destination.
            engine.turingCvDestination[s] = Math.max(-1, Math.min(5, prefs.getInt("tCv" + s, fallbackCvDestination)));
            if (engine.turingCvDestination[s] == 0) { engine.turingCvDestination[s] = -1; }
            engine.turingMorphCv[s] = engine.turingCvDestination[s] == 4;
            // A missing, empty or unparseable pattern string decodes to null, and the track then
            // keeps its current pattern.
            int[] pattern = decodePattern(prefs.getString("pattern" + s, null));
            if (pattern != null) engine.turing[s].restorePattern(pattern);
        }
        engine.masterTuringOn = prefs.getBoolean("masterTuringOn", engine.masterTuringOn);
        engine.masterDensity = prefs.getFloat("masterDensity", engine.masterDensity);
        engine.masterVariation = prefs.getFloat("masterVariation", engine.masterVariation);
        engine.masterAmount = prefs.getFloat("masterAmount", engine.masterAmount);
        engine.masterLength = prefs.getInt("masterLength", engine.masterLength);
        engine.masterFrozen = prefs.getBoolean("masterFrozen", engine.masterFrozen);
        engine.masterTarget = prefs.getInt("masterTarget", engine.masterTarget);
        // The master pattern is restored only when it decodes successfully, and it is limited to
        // the first 32 values like the track patterns.
        int[] masterPattern = decodePattern(prefs.getString("masterPattern", null));
        if (masterPattern != null) engine.restoreMasterTuringPattern(masterPattern);
        // The generator state goes through setters rather than direct field writes, with the
        // current getter value as fallback for the window.
        engine.setGen(prefs.getBoolean("genOn", engine.genOn));
        engine.setGenAmount(prefs.getFloat("genAmt", engine.genAmount));
        engine.setGenWindow(prefs.getInt("genWindow", engine.getGenWindow()));
        engine.lfoOn = prefs.getBoolean("lfoOn", engine.lfoOn);
        // Each LFO sync flag defaults to false, not to its current value, while the other LFO
        // fields keep their current values when missing.
        engine.lfoSync = prefs.getBoolean("lfoSync", false);
        engine.lfoWave = prefs.getInt("lfoWave", engine.lfoWave);
        engine.lfoRate = prefs.getInt("lfoRate", engine.lfoRate);
        engine.lfoTarget = prefs.getInt("lfoTarget", engine.lfoTarget);
        engine.lfoDestination = prefs.getInt("lfoDestination", engine.lfoDestination);
        engine.lfoAmount = prefs.getFloat("lfoAmt", engine.lfoAmount);
        engine.lfo2On = prefs.getBoolean("lfo2On", engine.lfo2On);
        engine.lfo2Sync = prefs.getBoolean("lfo2Sync", false);
        engine.lfo2Wave = prefs.getInt("lfo2Wave", engine.lfo2Wave);
        engine.lfo2Rate = prefs.getInt("lfo2Rate", engine.lfo2Rate);
        engine.lfo2Target = prefs.getInt("lfo2Target", engine.lfo2Target);
        engine.lfo2Destination = prefs.getInt("lfo2Destination", engine.lfo2Destination);
        engine.lfo2Amount = prefs.getFloat("lfo2Amt", engine.lfo2Amount);
        engine.lfo3On = prefs.getBoolean("lfo3On", engine.lfo3On);
        engine.lfo3Sync = prefs.getBoolean("lfo3Sync", false);
        engine.lfo3Wave = prefs.getInt("lfo3Wave", engine.lfo3Wave);
        engine.lfo3Rate = prefs.getInt("lfo3Rate", engine.lfo3Rate);
        engine.lfo3Target = prefs.getInt("lfo3Target", engine.lfo3Target);
        engine.lfo3Destination = prefs.getInt("lfo3Destination", engine.lfo3Destination);
        engine.lfo3Amount = prefs.getFloat("lfo3Amt", engine.lfo3Amount);
        engine.lfo4On = prefs.getBoolean("lfo4On", engine.lfo4On);
        engine.lfo4Sync = prefs.getBoolean("lfo4Sync", false);
        engine.lfo4Wave = prefs.getInt("lfo4Wave", engine.lfo4Wave);
        engine.lfo4Rate = prefs.getInt("lfo4Rate", engine.lfo4Rate);
        engine.lfo4Target = prefs.getInt("lfo4Target", engine.lfo4Target);
        engine.lfo4Destination = prefs.getInt("lfo4Destination", engine.lfo4Destination);
        // All four LFO amounts end in -1..1. LFO 4 is clamped as it is read, and LFOs 1 to 3 are
        // clamped afterwards, so a stored 1.7 becomes 1.
        engine.lfo4Amount = Math.max(-1f, Math.min(1f, prefs.getFloat("lfo4Amt", engine.lfo4Amount)));
        engine.lfoAmount = Math.max(-1f, Math.min(1f, engine.lfoAmount));
        engine.lfo2Amount = Math.max(-1f, Math.min(1f, engine.lfo2Amount));
        engine.lfo3Amount = Math.max(-1f, Math.min(1f, engine.lfo3Amount));
        // Each envelope source is clamped to -1..5 with default -1.
        engine.lfoEnvSource = Math.max(-1, Math.min(5, prefs.getInt("lfoEnv", -1)));
        engine.lfo2EnvSource = Math.max(-1, Math.min(5, prefs.getInt("lfo2Env", -1)));
        engine.lfo3EnvSource = Math.max(-1, Math.min(5, prefs.getInt("lfo3Env", -1)));
        engine.lfo4EnvSource = Math.max(-1, Math.min(5, prefs.getInt("lfo4Env", -1)));
        // Envelope state is reset for all four LFOs only after their sources are set, so each
        // reset sees the restored source.
        for (int lfo = 0; lfo < 4; lfo++) engine.resetLfoEnvelope(lfo);
        for (int s = 0; s < 5; s++) {
            engine.density[s] = prefs.getFloat("dens" + s, engine.density[s]);
            engine.variation[s] = prefs.getFloat("var" + s, engine.variation[s]);
            int savedLength = prefs.getInt("len" + s, engine.length[s]);
            // Lengths of 32 or more are stored as exactly 32. Anything else is clamped to 1..16:
            // 40 becomes 32, 20 becomes 16, and 0 becomes 1.
            engine.length[s] = savedLength >= TuringMachine.MAX_STEPS ? TuringMachine.MAX_STEPS : Math.max(1, Math.min(16, savedLength));
            engine.division[s] = prefs.getInt("div" + s, engine.division[s]);
            // The shift goes through setTuringShift with default 0, so a missing key clears it
            // instead of keeping the current shift.
            engine.setTuringShift(s, prefs.getInt("shift" + s, 0));
            engine.frozen[s] = prefs.getBoolean("frz" + s, engine.frozen[s]);
        }
        // The break engine is restored only when it exists. Several of its fields are set to
        // constants or to fixed defaults regardless of what the engine held before.
        if (engine.breakEngine != null) {
            BreakEngine b = engine.breakEngine;
            b.enabled = prefs.getBoolean("brEnabled", b.enabled);
            b.density = prefs.getFloat("brDensity", b.density);
            b.variation = prefs.getFloat("brVariation", b.variation);
            b.length = prefs.getInt("brLength", b.length);
            b.frozen = prefs.getBoolean("brFrozen", b.frozen);
            // The macro-random flag uses "brMacroRandom" when that key exists. Otherwise it is
            // true if any of the four flags "brPitch", "brRoll", "brReverse" or "brChop" is true.
            // save writes all five keys, so after a save the single key decides.
            boolean legacyMacroRandom = prefs.getBoolean("brPitch", false) || prefs.getBoolean("brRoll", false)
                || prefs.getBoolean("brReverse", false) || prefs.getBoolean("brChop", false);
            b.setMacroRandom(prefs.contains("brMacroRandom") ? prefs.getBoolean("brMacroRandom", false) : legacyMacroRandom);
            // The macro amount goes through its setter, falling back to the current amount.
            b.setMacroAmount(prefs.getFloat("brAmt", b.macroAmount));
            // sliceLevel (.85) and level (.55) fall back to constants rather than to current
            // values.
            b.sliceLevel = prefs.getFloat("brSliceLevel", .85f);
            b.division = prefs.getInt("brDiv", b.division);
            b.inputSource = prefs.getInt("brInput", b.inputSource);
            b.preLevel = prefs.getFloat("brPreLevel", b.preLevel);
            b.bipolarPre = prefs.getFloat("brBipolarPre", b.bipolarPre);
            b.level = prefs.getFloat("brLevel", .55f);
            b.inputDrive = prefs.getFloat("brDrive", b.inputDrive);
            b.cutoff = prefs.getFloat("brCutoff", b.cutoff);
            b.resonance = prefs.getFloat("brReso", b.resonance);
            b.coupling = prefs.getFloat("brCoupling", b.coupling);
            // The resonance gain defaults to 0, and bipolar is always cleared. preLevel is read a
            // second time from "brPreLevelB63" (default .45), and this read replaces the
            // "brPreLevel" value taken above.
            b.resonanceGain = prefs.getFloat("brResGain", 0f);
            b.bipolar = 0f;
            b.preLevel = prefs.getFloat("brPreLevelB63", .45f);
            b.cutoffA = prefs.getFloat("brCutoffA", .98f);
            b.resonanceA = prefs.getFloat("brResA", .15f);
            b.highPassA = prefs.getBoolean("brHpA", false);
            b.cutoffB = prefs.getFloat("brCutoffB", .98f);
            b.resonanceB = prefs.getFloat("brResB", .15f);
            b.highPassB = prefs.getBoolean("brHpB", false);
            // filterLink is always cleared on load, even though save stores "brLink".
            b.filterLink = false;
            b.bfGroove = prefs.getFloat("brBfCharacter", .18f);
            b.setBfBypass(prefs.getBoolean("brBfBypass", false));
            b.setCloudsBypass(prefs.getBoolean("brCloudBypass", false));
            // The break reverb is always set to 0 on load, whatever "brReverbWet" holds.
            b.reverbWet = 0f;
            b.textureMode = prefs.getBoolean("brSampleMode", false);
            b.samplePitch = prefs.getFloat("brSamplePitch", .5f);
            // Attack and release are zeroed, and samplePlaying is cleared, so a load never resumes
            // playback of a sample. The start and end points default to the full range 0..1.
            b.sampleAttack = 0f; b.sampleRelease = 0f;
            b.sampleStart = prefs.getFloat("brSampleStart", .0f); b.sampleEnd = prefs.getFloat("brSampleEnd", 1f);
            b.sampleLevel = prefs.getFloat("brSampleLevel", .85f); b.samplePlaying = false;
            // The slice source tempo is set only when the key exists, so otherwise the engine's
            // own value is left untouched.
            if (prefs.contains("sliceSourceBpm")) b.setSliceSourceBpm(prefs.getFloat("sliceSourceBpm", b.getSliceSourceBpm()));
            b.cloudsPosition = prefs.getFloat("brCloudPosition", .5f); b.cloudsDensity = prefs.getFloat("brCloudDensity", .5f);
            b.cloudsSize = prefs.getFloat("brCloudSize", .35f); b.cloudsTexture = prefs.getFloat("brCloudTexture", .5f);
            b.cloudsPitch = prefs.getFloat("brCloudPitch", .5f); b.cloudsWet = prefs.getFloat("brCloudWet", 0f);
            b.cloudsSpread = prefs.getFloat("brCloudSpread", .25f); b.cloudsFeedback = prefs.getFloat("brCloudFeedback", 0f);
            b.cloudsReverb = prefs.getFloat("brCloudReverb", 0f); b.cloudsFreeze = prefs.getBoolean("brCloudFreeze", false);
            // Events are replaced only if the string decodes. A parse error anywhere leaves the
            // current events in place.
            BreakEngine.BreakEvent[] events = decodeBreakEvents(prefs.getString("brEvents", null));
            if (events != null) b.restoreEvents(events);
        }
        if (engine.midi != null) {
            engine.midi.midiInEnabled = prefs.getBoolean("midiMasterIn", engine.midi.midiInEnabled);
            engine.midi.midiOutEnabled = prefs.getBoolean("midiMasterOut", engine.midi.midiOutEnabled);
            engine.midi.clockIn = prefs.getBoolean("midiIn", engine.midi.clockIn);
            engine.midi.clockOut = prefs.getBoolean("midiOut", engine.midi.clockOut);
            engine.midi.notesOut = prefs.getBoolean("midiNotes", engine.midi.notesOut);
            engine.midi.ccOut = prefs.getBoolean("midiCc", engine.midi.ccOut);
            // The MIDI channel is clamped to 1..16, and the clock offset to -100..100 ms with
            // default 0.
            engine.midi.channel = Math.max(1, Math.min(16, prefs.getInt("midiChannel", engine.midi.channel)));
            engine.midi.clockOffsetMs = Math.max(-100, Math.min(100, prefs.getInt("midiClockOffset", 0)));
        }
        // syncSource is clamped to 0..2. The Link bridge is enabled only when the restored value
        // is 1, so 0 and 2 both leave it disabled.
        engine.syncSource = Math.max(0, Math.min(2, prefs.getInt("syncSource", engine.syncSource)));
        if (engine.linkBridge != null) {
            engine.linkBridge.setStartStopSync(prefs.getBoolean("linkStartStop", false));
            engine.linkBridge.setEnabled(engine.syncSource == 1);
        }
    }

    /**
     * Joins the pattern values as lower-case hex separated by commas. Negative ints appear in
     * two's complement, for example -1 becomes "ffffffff".
     */
    private static String encodePattern(int[] pattern) {
        // An empty string stands for no pattern. decodePattern maps it back to null, and the
        // caller then skips the restore.
        if (pattern == null) return "";
        // Capacity allows up to eight hex digits plus one comma per value, the longest a 32-bit
        // value can take.
        StringBuilder builder = new StringBuilder(pattern.length * 9);
        for (int i = 0; i < pattern.length; i++) {
            if (i > 0) builder.append(',');
            builder.append(Integer.toHexString(pattern[i]));
        }
        return builder.toString();
    }

    /**
     * Reverses encodePattern. It returns null for null or empty input and for any parse failure,
     * so callers treat null as "keep what you have".
     */
    private static int[] decodePattern(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            String[] parts = encoded.split(",");
            // At most 32 values are kept, and extra fields are ignored. A string with three fields
            // gives a three-entry array.
            int[] pattern = new int[Math.min(TuringMachine.MAX_STEPS, parts.length)];
            for (int i = 0; i < pattern.length; i++) {
                // Parsing as long and then casting to int restores the sign of values above
                // 0x7fffffff: "ffffffff" is 4294967295 as a long, which casts to -1.
                pattern[i] = (int) Long.parseLong(parts[i], 16);
            }
            return pattern;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Serializes events as "index,slice,pitch,roll,reverse,chop" records joined by ';'. reverse is
     * written as 1 or 0. A null array gives "", which decodes to null.
     */
    private static String encodeBreakEvents(BreakEngine.BreakEvent[] events) {
        if (events == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < events.length; i++) {
            BreakEngine.BreakEvent event = events[i];
            // Null slots are skipped, but the written index keeps each event in its original slot.
            if (event == null) continue;
            if (builder.length() > 0) builder.append(';');
            // The field order here must match the field order decodeBreakEvents parses.
            builder.append(i).append(',').append(event.slice).append(',')
                .append(event.pitchSemitones).append(',').append(event.roll).append(',')
                .append(event.reverse ? 1 : 0).append(',').append(event.chop);
        }
        return builder.toString();
    }

    /**
     * Rebuilds a fixed 32-slot array from the event string. Slots with no entry stay null. A
     * duplicate index is overwritten by the later entry.
     */
    private static BreakEngine.BreakEvent[] decodeBreakEvents(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            // The array is always 32 slots long, whatever size the engine had when it saved.
            BreakEngine.BreakEvent[] result = new BreakEngine.BreakEvent[32];
            String[] entries = encoded.split(";");
            for (String entry : entries) {
                String[] fields = entry.split(",");
                // Records with fewer than six fields, and indices outside 0..31, are skipped
                // rather than treated as errors.
                if (fields.length < 6) continue;
                int i = Integer.parseInt(fields[0]);
                if (i < 0 || i >= result.length) continue;
                BreakEngine.BreakEvent event = new BreakEngine.BreakEvent();
                event.slice = Integer.parseInt(fields[1]);
                event.pitchSemitones = Integer.parseInt(fields[2]);
                event.roll = Integer.parseInt(fields[3]);
                // Any nonzero reverse value counts as true. Slice, pitch and roll must parse as
                // integers, and chop as a float.
                event.reverse = Integer.parseInt(fields[4]) != 0;
                event.chop = Float.parseFloat(fields[5]);
                result[i] = event;
            }
            return result;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Clears the stored file and puts the engine back to built-in values. Track patterns and
     * several parameters are then randomized, and the result is saved, so the file again contains
     * "bpm" and the next load restores this new state rather than returning early.
     */
    static void reset(Context context, GrooveEngine engine) {
        // clear is queued before save's own apply at the end. Edits on the same preferences object
        // are applied in order, so the final file holds only the freshly saved keys.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();

        engine.bpm = 134f;
        engine.shuffle = .5f;
        engine.muteKickTom = false; engine.muteKick = false; engine.muteHat = false;
        engine.muteBass = false; engine.muteSynth = false; engine.muteChords = false;
        engine.kickLevel = .86f; engine.tomLevel = .62f; engine.hatLevel = .80f;
        engine.bassLevel = .72f; engine.synthLevel = .65f; engine.chordLevel = .60f;
        engine.mixerFilterHat = .5f; engine.mixerFilterMacroA = .5f;
        engine.mixerFilterMacroB = .5f; engine.mixerFilterResonator = .5f;
        engine.mixerFilterBreak = .5f;
        engine.kickTuring = false;
        engine.filterKickTom = .5f;
        engine.bfGroove = .35f;
        engine.kickTomDrive = .10f;
        engine.kickDecay = .5f;
        engine.tomDecay = .5f;
        engine.kickTomDrive2 = .0f;
        engine.kickClick = .28f;
        engine.hat909Mode = 1;
        engine.ride909Mode = 0;
        // 11 matches load's default mask and keeps ride bit 8 clear, consistent with
        // ride909Enabled being false below.
        engine.sample909Mask = 11;
        engine.mini909HatLevel = .82f; engine.mini909CrashRideLevel = .76f;
        engine.mini909Level = .80f;
        // The one-shot levels copy the mini-909 levels assigned just above, mirroring the
        // fallbacks in load, so those lines must come first.
        engine.oneShotClosedLevel = engine.mini909HatLevel;
        engine.oneShotOpenLevel = engine.mini909HatLevel;
        engine.oneShotCrashLevel = engine.mini909CrashRideLevel;
        engine.oneShotRideLevel = engine.mini909CrashRideLevel;
        engine.oneShotClosedPitch = .5f; engine.oneShotOpenPitch = .5f;
        engine.oneShotCrashPitch = .5f; engine.oneShotRidePitch = .5f;
        engine.kick909Mode = false; engine.tom909Mode = false;
        engine.open909Enabled = true; engine.closed909Enabled = true;
        engine.ride909Enabled = false; engine.offbeat909 = false;
        engine.hatBaseEnabled = true; engine.hat16 = false;
        engine.hatDecay = .62f;
        engine.hatDrive = .08f;
        engine.hatDelayWet = .0f;
        engine.hatDelayTime = .40f;
        engine.fxSendHat = true; engine.fxSendBass = false; engine.fxSendSynth = true;
        engine.fxSendChords = true; engine.fxSendBreak = false;
        engine.filterBass = .5f;
        engine.bassPitchSemitones = 0; engine.bassDecay = .45f;
        engine.bassColor = .35f; engine.bassDrive = .08f;
        engine.bassFilterEnvAmount = .35f; engine.bassNoise = 0f;
        // The macro A and B defaults (models 8 and 14, last percussion 20 and 21) are the same
        // constants load uses when keys are missing.
        engine.macroModel = 8; engine.macroPercBank = false;
        engine.macroLastSynthModel = 8; engine.macroLastPercModel = 20;
        engine.macroPitchSemitones = 0; engine.macroPitchFree = false;
        engine.macroPitchFreeSemitones = 0f; engine.macroHarmonics = .5f;
        engine.macroTimbre = .5f; engine.macroMorph = .5f; engine.macroDecay = .45f;
        engine.macroLevel = .78f;
        engine.macroBModel = 14; engine.macroBPercBank = false;
        engine.macroBLastSynthModel = 14; engine.macroBLastPercModel = 21;
        engine.macroBPitchSemitones = 0; engine.macroBPitchFree = false;
        engine.macroBPitchFreeSemitones = 0f; engine.macroBHarmonics = .5f;
        engine.macroBTimbre = .5f; engine.macroBMorph = .5f; engine.macroBDecay = .48f;
        engine.macroBLevel = .76f;
        engine.resonatorModel = 0; engine.resonatorVoices = 2;
        engine.resonatorPitchSemitones = 0; engine.resonatorPitchFree = true;
        engine.resonatorPitchFreeSemitones = 0f; engine.resonatorStructure = .42f;
        engine.resonatorBrightness = .62f; engine.resonatorDamping = .58f;
        engine.resonatorPosition = .48f; engine.resonatorLevel = .76f;
        engine.filterSynth = .5f;
        engine.synthPitchSemitones = 0; engine.synthDecay = .48f;
        engine.synthColor = .45f; engine.synthDrive = .08f;
        engine.synthOsc2PitchSemitones = 0f; engine.synthOsc2Wave = 0;
        engine.synthOscSync = false; engine.synthFm = false;
        engine.chordPitchSemitones = 0;
        engine.chordColor = .45f;
        engine.chordDrive = .08f;
        engine.chordReverbWet = .48f;
        engine.chordDrivePost = false; engine.chordLocalReverbWet = 0f;
        engine.chordLocalReverbDecay = .42f; engine.chordLocalReverbSize = .78f;
        engine.chordOscSync = false; engine.chordFm = false;
        engine.delayWet = .22f;
        engine.reverbWet = .28f;
        engine.beatRepeatOn = false; engine.beatRepeatDivision = 0;
        engine.beatRepeatMix = .58f; engine.dropFx = 0f;
        engine.sidechainAmount = 0f; engine.airMackity = .28f;
        // The generator is reset through its setters, with the window set to 8.
        engine.setGen(false); engine.setGenAmount(.35f); engine.setGenWindow(8);
        engine.lfoOn = false; engine.lfoSync = false; engine.lfoWave = 0; engine.lfoRate = 2;
        engine.lfoTarget = 2; engine.lfoAmount = .30f;
        engine.lfo2On = false; engine.lfo2Sync = false; engine.lfo2Wave = 0; engine.lfo2Rate = 4;
        engine.lfo2Target = 0; engine.lfo2Amount = .25f;
        // Only the sync flags and envelope sources are assigned for LFOs 3 and 4. Their other
        // fields keep whatever values they had before reset.
        engine.lfo3Sync = false;
        engine.lfo4Sync = false;
        engine.lfo4EnvSource = -1;
        engine.lfo3EnvSource = -1;
        engine.lfo2EnvSource = -1;
        engine.lfoEnvSource = -1;
        // Envelopes are reset after every source is set to -1, matching the order in load.
        for (int lfo = 0; lfo < 4; lfo++) engine.resetLfoEnvelope(lfo);
        // Per-track defaults for tracks 0..4. For example, track 3 gets density .32, variation
        // .10, length 8 and division 16.
        float[] d = {.58f, .44f, .48f, .32f, .40f};
        float[] v = {.16f, .18f, .22f, .10f, .16f};
        int[] len = {16, 16, 16, 8, 16};
        int[] div = {1, 1, 1, 16, 4};
        for (int s = 0; s < 5; s++) {
            engine.density[s] = d[s];
            engine.variation[s] = v[s];
            engine.length[s] = len[s];
            engine.division[s] = div[s];
            engine.turingShift[s] = 0;
            engine.frozen[s] = false;
            engine.turingCvDestination[s] = -1;
            engine.turingMorphCv[s] = false;
            // randomizeTrack runs after the track's shape is set, so it works with the reset
            // length and density.
            engine.randomizeTrack(s);
        }
        // The break engine is reset only if present. It ends disabled and muted, its step is
        // reset, and generateNew runs after all its parameters are assigned.
        if (engine.breakEngine != null) {
            BreakEngine b = engine.breakEngine;
            b.enabled = false; b.muted = true; b.frozen = false;
            b.density = .55f; b.variation = .25f; b.length = 16; b.division = 1;
            b.setMacroRandom(false);
            b.setMacroAmount(.5f);
            b.sliceLevel = .85f; b.preLevel = .45f; b.level = .55f; b.inputDrive = .0f;
            b.cutoffA = .98f; b.resonanceA = .15f; b.highPassA = false;
            b.cutoffB = .98f; b.resonanceB = .15f; b.highPassB = false; b.filterLink = false;
            b.bfGroove = .18f; b.setBfBypass(false); b.setCloudsBypass(false);
            b.textureMode = false; b.samplePitch = .5f;
            b.sampleAttack = .0f; b.sampleRelease = .0f; b.sampleStart = .0f;
            b.sampleEnd = 1f; b.sampleLevel = .85f; b.samplePlaying = false;
            b.cloudsPosition = .5f; b.cloudsDensity = .5f; b.cloudsSize = .35f;
            b.cloudsTexture = .5f; b.cloudsPitch = .5f; b.cloudsWet = .0f;
            b.cloudsSpread = .25f; b.cloudsFeedback = .0f; b.cloudsReverb = .0f;
            b.cloudsFreeze = false;
            b.cutoff = .0f; b.resonance = .5f; b.resonanceGain = .0f;
            b.coupling = .2f; b.bipolar = .0f; b.reverbWet = .0f;
            b.resetStep(); b.generateNew();
        }
        // All MIDI input and output flags are turned off, with the channel set to 1 and the clock
        // offset to 0.
        if (engine.midi != null) {
            engine.midi.midiInEnabled = false; engine.midi.midiOutEnabled = false;
            engine.midi.clockIn = false; engine.midi.clockOut = false;
            engine.midi.notesOut = false; engine.midi.ccOut = false;
            engine.midi.channel = 1; engine.midi.clockOffsetMs = 0;
        }
        // syncSource 0 keeps the Link bridge disabled, and its start/stop sync is turned off.
        engine.syncSource = 0;
        if (engine.linkBridge != null) { engine.linkBridge.setStartStopSync(false); engine.linkBridge.setEnabled(false); }
        engine.decayMacroOn = false; engine.decayMacroValue = .0f;
        // The master routes are reset through the engine rather than assigned here, so the values
        // saved next come from resetMasterRoutes.
        engine.resetMasterRoutes();
        // randomizeInitialParameters runs after all the constants, so any field it changes
        // overrides the value assigned above before save records it.
        engine.randomizeInitialParameters();
        // Saving here writes the new state, including "bpm", so later loads do not fall into the
        // early return.
        save(context, engine);
    }
}
